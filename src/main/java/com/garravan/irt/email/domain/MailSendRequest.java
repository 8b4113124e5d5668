/*
 * Mutable carrier for one mail send: the mail properties, recipient, body, content type, SMTP URL
 * creator and extra headers, all filled through Lombok setters.
 */
package com.garravan.irt.email.domain;

import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager.SmtpUrlCreator;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailSendRequest {

    private MailProperties mailProperties;
    private String emailTo;
    private String emailBody;
    private String typeOfContent;
    private SmtpUrlCreator smtpUrlCreator;
    private Map<String, String> headers;
}
