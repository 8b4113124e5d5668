/*
 * Contract for sending one mail described by a MailSendRequest.
 */
package com.garravan.irt.email;

import com.garravan.irt.email.domain.MailSendRequest;

public interface EmailSender {

    void sendEmail(MailSendRequest mailSendRequest);
}
