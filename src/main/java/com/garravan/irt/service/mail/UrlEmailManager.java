package com.garravan.irt.service.mail;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds the SMTP address of a mail: protocol, server and port from the mail settings, receiver
 * and content type as query parameters.
 */
public class UrlEmailManager {

    /**
     * The returned lambda reads the mail settings only when createUrl runs, so one creator can
     * build URLs for different settings.
     */
    public SmtpUrlCreator defineSmtpUrlCreator(String emailTo, String typeOfContent) {
        return mailProperties -> {
            UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .scheme(mailProperties.isSsl() ? "smtps" : "smtp")
                .host(mailProperties.getHost())
                .port(mailProperties.getPort())
                .queryParam("to", emailTo)
                .queryParam("contentType", typeOfContent);
            // A null or empty sender adds no from parameter.
            if (StringUtils.isNotEmpty(mailProperties.getFrom())) {
                builder.queryParam("from", mailProperties.getFrom());
            }
            return builder.encode().build().toUriString();
        };
    }

    @FunctionalInterface
    public interface SmtpUrlCreator {

        String createUrl(MailProperties mailProperties);
    }
}
