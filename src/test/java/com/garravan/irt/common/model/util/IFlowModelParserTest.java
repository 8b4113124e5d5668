/*
 * Runs the static iFlow parser on a sample model from the test resources and checks what it
 * extracts: sender and receiver metadata, the ids of send steps and the map from model step id to
 * step name. A second test checks that a null or malformed model is reported as
 * ApplicationModelException. No Spring context is started.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class IFlowModelParserTest {

    @Test
    void parsesSendersReceiversAndSteps() throws IOException {
        // The second argument is the iFlow name, which the parser puts into its error messages.
        ParsedIFlowData data = IFlowModelParser.parseIFlow(read("/iflow/Orders.iflw"), "Orders");

        assertThat(data.getSenderMetadataList()).hasSize(1);
        SenderMetadata sender = data.getSenderMetadataList().get(0);
        assertThat(sender.getComponentType()).isEqualTo("HTTPS");
        assertThat(sender.getUrl()).isEqualTo("/orders");
        assertThat(sender.isCsrfProtected()).isTrue();
        assertThat(sender.getName()).isEqualTo("Shop");

        assertThat(data.getReceiverMetadataList()).hasSize(1);
        ReceiverMetadata receiver = data.getReceiverMetadataList().get(0);
        assertThat(receiver.getUrl()).isEqualTo("https://backend.example/orders");
        assertThat(receiver.getCredentialName()).isEqualTo("BackendUser");

        assertThat(data.getSendStepIds()).containsExactly("ServiceTask_Send");
        assertThat(data.getModelStepIdToName()).containsEntry("StartEvent_1", "Start");
    }

    @Test
    void wrapsAMissingOrBrokenModelWithTheIFlowName() {
        // A null model must fail with the name in the message, not with a bare
        // NullPointerException.
        assertThatThrownBy(() -> IFlowModelParser.parseIFlow(null, "Orders"))
            .isInstanceOf(ApplicationModelException.class).hasMessageContaining("Orders");
        // Malformed XML only has to raise the same exception type; its message is not checked.
        assertThatThrownBy(() -> IFlowModelParser.parseIFlow("<broken".getBytes(StandardCharsets.UTF_8), "Orders"))
            .isInstanceOf(ApplicationModelException.class);
    }

    /**
     * getResourceAsStream returns null for a missing resource, which makes readAllBytes throw;
     * try-with-resources closes the stream either way.
     */
    private static byte[] read(String resource) throws IOException {
        try (InputStream inputStream = IFlowModelParserTest.class.getResourceAsStream(resource)) {
            return inputStream.readAllBytes();
        }
    }
}
