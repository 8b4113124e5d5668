/*
 * Spring component that returns a new JavaMailEmailSender on each call; that sender holds no
 * fields.
 */
package com.garravan.irt.email.factory;

import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.JavaMailEmailSender;

import org.springframework.stereotype.Component;

@Component
public class EmailSenderFactory {

    public EmailSender createEmailSender() {
        return new JavaMailEmailSender();
    }
}
