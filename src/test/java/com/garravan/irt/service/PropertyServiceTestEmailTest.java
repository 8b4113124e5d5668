package com.garravan.irt.service;

import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.net.ServerSocket;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The test mail of the settings page: PropertyService builds the request from the mail settings and
 * sends it with the EmailSender of EmailSenderFactory over SMTP to a GreenMail server.
 */
class PropertyServiceTestEmailTest {

    /**
     * With dynamicPort, GreenMail picks a free port, which the tests read back through
     * getSmtp().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void sendsTheTestMailToTheConfiguredServer() throws Exception {
        TestEmailResponseDto response = propertyService(GREEN_MAIL.getSmtp().getPort())
            .testEmail(new TestEmailDto("ops@customer.example"), "org-1");

        assertThat(response.isSuccess()).isTrue();
        // Delivery may still be in progress when testEmail returns, so this waits up to 5000 ms
        // for one message before reading it.
        assertThat(GREEN_MAIL.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage message = GREEN_MAIL.getReceivedMessages()[0];
        assertThat(message.getAllRecipients()).containsExactly(new InternetAddress("ops@customer.example"));
        // The From header is exactly the configured bare address, with no display name added.
        assertThat(message.getFrom()).containsExactly(new InternetAddress("irt@acme.example"));
        assertThat(message.getSubject()).isEqualTo("Test Email from Acme");
        assertThat(message.getContentType()).startsWith("text/plain");
        assertThat(GreenMailUtil.getBody(message)).contains("routine test email from Acme");
    }

    @Test
    void sendsTheTestMailFromASenderWithAName() throws Exception {
        // The same settings as propertyService except the sender, which is given as "name
        // <address>".
        MailPropertiesService mailPropertiesService = new MailPropertiesService("127.0.0.1", GREEN_MAIL.getSmtp().getPort(), "", "", "Acme IRT <irt@acme.example>", false, false);
        TestEmailResponseDto response = new PropertyService(null, null, null, mailPropertiesService, new EmailSenderFactory())
            .testEmail(new TestEmailDto("ops@customer.example"), "org-1");

        assertThat(response.isSuccess()).isTrue();
        assertThat(GREEN_MAIL.waitForIncomingEmail(5000, 1)).isTrue();
        InternetAddress from = (InternetAddress) GREEN_MAIL.getReceivedMessages()[0].getFrom()[0];
        // The name-and-address form is split into the address proper and the personal part "Acme
        // IRT".
        assertThat(from.getAddress()).isEqualTo("irt@acme.example");
        assertThat(from.getPersonal()).isEqualTo("Acme IRT");
    }

    @Test
    void reportsAFailedSendingInTheResponse() throws IOException {
        // Binding to port 0 gets a free port from the OS; closing the socket at once leaves a port
        // with no listener, so the SMTP connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        TestEmailResponseDto response = propertyService(closedPort).testEmail(new TestEmailDto("ops@customer.example"), "org-1");

        assertThat(response.isSuccess()).isFalse();
        assertThat(response.getErrorMessage()).isNotBlank();
        // Nothing reached GreenMail, so the failure happened before any delivery.
        assertThat(GREEN_MAIL.getReceivedMessages()).isEmpty();
    }

    // the data-layer collaborators are not used by testEmail
    private static PropertyService propertyService(int smtpPort) {
        MailPropertiesService mailPropertiesService = new MailPropertiesService("127.0.0.1", smtpPort, "", "", "irt@acme.example", false, false);
        return new PropertyService(null, null, null, mailPropertiesService, new EmailSenderFactory());
    }
}
