/*
 * Builds a new JavaMailSenderImpl on each call from the SMTP URL that the request's SmtpUrlCreator
 * yields: scheme, host and port pick the server, and the query parameters from, to and contentType
 * fill the message. Credentials and the auth property are set only when a username is present,
 * while STARTTLS always follows the mail properties. Request headers are copied onto the message,
 * with the subject set in UTF-8.
 */
package com.garravan.irt.email;

import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.service.mail.MailProperties;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends a mail over SMTP with JavaMail to the server named by the SMTP address of the request.
 */
@Slf4j
public class JavaMailEmailSender implements EmailSender {

    @Override
    public void sendEmail(MailSendRequest mailSendRequest) {
        MailProperties mailProperties = mailSendRequest.getMailProperties();
        UriComponents smtpUrl = UriComponentsBuilder.fromUri(URI.create(mailSendRequest.getSmtpUrlCreator().createUrl(mailProperties))).build();
        log.debug("#sendEmail: to {} over {}://{}:{}", mailSendRequest.getEmailTo(), smtpUrl.getScheme(), smtpUrl.getHost(), smtpUrl.getPort());

        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setProtocol(smtpUrl.getScheme());
        mailSender.setHost(smtpUrl.getHost());
        // A URL without a port gives -1, which JavaMailSenderImpl treats as the protocol's default
        // port.
        mailSender.setPort(smtpUrl.getPort());
        Properties javaMailProperties = new Properties();
        if (StringUtils.isNotEmpty(mailProperties.getUsername())) {
            mailSender.setUsername(mailProperties.getUsername());
            mailSender.setPassword(mailProperties.getPassword());
            // The property name follows the scheme, e.g. mail.smtp.auth for smtp or
            // mail.smtps.auth for smtps.
            javaMailProperties.put("mail." + smtpUrl.getScheme() + ".auth", "true");
        }
        javaMailProperties.put("mail." + smtpUrl.getScheme() + ".starttls.enable", String.valueOf(mailProperties.isStartTls()));
        mailSender.setJavaMailProperties(javaMailProperties);

        try {
            MimeMessage mimeMessage = mailSender.createMimeMessage();
            String from = decode(smtpUrl.getQueryParams().getFirst("from"));
            if (StringUtils.isNotEmpty(from)) {
                mimeMessage.setFrom(from);
            }
            // The String form of setRecipients parses the value as a comma-separated address list.
            mimeMessage.setRecipients(MimeMessage.RecipientType.TO, decode(smtpUrl.getQueryParams().getFirst("to")));
            String contentType = decode(smtpUrl.getQueryParams().getFirst("contentType"));
            if (mailSendRequest.getHeaders() != null) {
                for (Map.Entry<String, String> header : mailSendRequest.getHeaders().entrySet()) {
                    // The subject key is matched case-insensitively and encoded in UTF-8; other
                    // headers are set exactly as given.
                    if ("subject".equalsIgnoreCase(header.getKey())) {
                        mimeMessage.setSubject(header.getValue(), "UTF-8");
                    } else {
                        mimeMessage.setHeader(header.getKey(), header.getValue());
                    }
                }
            }
            // The content type is the decoded contentType query value of the URL.
            mimeMessage.setContent(mailSendRequest.getEmailBody(), contentType);
            mailSender.send(mimeMessage);
        } catch (MessagingException ex) {
            // Errors while building the message become MailSendException, the same unchecked type
            // family that send reports failures with.
            throw new MailSendException("Cannot build email: " + ex.getMessage(), ex);
        }
    }

    private static String decode(String value) {
        // Null stays null, so an absent query parameter passes through undecoded.
        return value != null ? URLDecoder.decode(value, StandardCharsets.UTF_8) : null;
    }
}
