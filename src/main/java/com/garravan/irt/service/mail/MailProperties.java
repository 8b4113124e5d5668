package com.garravan.irt.service.mail;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailProperties {

    private String host;
    private int port;
    private String username;
    private String password;
    private String from;
    /**
     * When true, the SMTP URL uses the smtps scheme instead of smtp.
     */
    private boolean ssl;
    private boolean startTls;
}
