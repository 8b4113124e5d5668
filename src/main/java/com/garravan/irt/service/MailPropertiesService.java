/*
 * Reads the mail settings once at startup from Spring properties. The defaults are localhost, port
 * 25, empty credentials and sender, and SSL and STARTTLS switched off. getMailProperties hands out
 * a new MailProperties filled with these values on each call.
 */
package com.garravan.irt.service;

import com.garravan.irt.service.mail.MailProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Mail server settings of the program (the standard spring.mail.* settings).
 */
@Service
public class MailPropertiesService {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String from;
    private final boolean ssl;
    private final boolean startTls;

    /**
     * The sender comes from irt.mail.from rather than spring.mail. A missing user name, password
     * or sender gives an empty string, not null.
     */
    public MailPropertiesService(
        @Value("${spring.mail.host:localhost}") String host,
        @Value("${spring.mail.port:25}") int port,
        @Value("${spring.mail.username:}") String username,
        @Value("${spring.mail.password:}") String password,
        @Value("${irt.mail.from:}") String from,
        @Value("${spring.mail.properties.mail.smtp.ssl.enable:false}") boolean ssl,
        @Value("${spring.mail.properties.mail.smtp.starttls.enable:false}") boolean startTls
    ) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.from = from;
        this.ssl = ssl;
        this.startTls = startTls;
    }

    public MailProperties getMailProperties() {
        // Each call returns a new object, so a caller that changes it affects neither other
        // callers nor the stored values.
        MailProperties mailProperties = new MailProperties();
        mailProperties.setHost(host);
        mailProperties.setPort(port);
        mailProperties.setUsername(username);
        mailProperties.setPassword(password);
        mailProperties.setFrom(from);
        mailProperties.setSsl(ssl);
        mailProperties.setStartTls(startTls);
        return mailProperties;
    }
}
