/*
 * Drives HttpsCpiMessageAdapter.sendMessage against a tenant kept in files. Before each test, a
 * temporary folder becomes SystemFolder's base directory through a system property, and iFlows are
 * deployed into it with Runtime.save. The adapter, the Runtime and the MessageProcessingLogClient
 * share one RequestContext, so they all address the same host folder. The tests check the called
 * URL, the removal of the SOAP envelope, the processing log, the outcome for a stopped or unknown
 * iFlow, and a wildcard sender address.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.stub.SystemFolder;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.stub.Deployment;
import com.garravan.integration.cpi.stub.Runtime;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * One step of a test run: a recorded message is sent to the HTTPS sender address of the tested
 * iFlow on the stand-in Cloud Integration tenant, and its processing log is found.
 */
class HttpsCpiMessageAdapterTest {

    /**
     * An Order wrapped in a SOAP envelope; the first test expects only the Order part to arrive.
     */
    private static final byte[] SOAP_ORDER = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soap:Body><Order><Id>42</Id></Order></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);

    /**
     * A new folder for each test, deleted by JUnit afterwards, so deployments never leak between
     * tests.
     */
    @TempDir
    Path systemsDir;

    private String previousSystemsDir;

    /**
     * Its host, tenant.example, is the folder created in deployIFlows.
     */
    private final RequestContext requestContext = RequestContext.builder()
        .connectionProperties(ConnectionProperties.builder().url("https://tenant.example").build())
        .build();

    /**
     * The adapter and the test use this one client, so the test can look up the log whose id the
     * adapter returns.
     */
    private final MessageProcessingLogClient messageProcessingLogClient = new MessageProcessingLogClient(null);

    private final HttpsCpiMessageAdapter adapter = new HttpsCpiMessageAdapter(messageProcessingLogClient);

    @BeforeEach
    void deployIFlows() throws IOException {
        // a folder per system host stands in for the tenant
        Files.createDirectories(systemsDir.resolve("tenant.example"));
        previousSystemsDir = System.getProperty(SystemFolder.BASE_DIR_PROPERTY);
        // Set before the deploy calls, so the deployments are written into this test's folder.
        System.setProperty(SystemFolder.BASE_DIR_PROPERTY, systemsDir.toString());
        // A started iFlow at /orders and one in ERROR state at /invoices.
        deploy("Orders", "/orders", "STARTED");
        deploy("Invoices", "/invoices", "ERROR");
    }

    @AfterEach
    void restoreSystemsDir() {
        // An unset property is cleared, since System.setProperty does not accept null.
        if (previousSystemsDir == null) {
            System.clearProperty(SystemFolder.BASE_DIR_PROPERTY);
        } else {
            System.setProperty(SystemFolder.BASE_DIR_PROPERTY, previousSystemsDir);
        }
    }

    @Test
    void sendsTheUnwrappedMessageToTheIFlowAndFindsItsProcessingLog() {
        MessageSendingResult result = adapter.sendMessage(context("/orders", false));

        assertThat(result.getUrl()).isEqualTo("https://tenant-iflmap.example/http/orders");
        assertThat(result.getResponseEntity().getStatusCode().is2xxSuccessful()).isTrue();
        // The echoed body holds the Order without the envelope around it.
        assertThat((String) result.getResponseEntity().getBody()).contains("<Order", "<Id>42</Id>").doesNotContain("Envelope");
        // The log is found by the id returned from the send. It names the Orders flow and carries
        // the correlation id from the SAP_MplCorrelationId header.
        MessageProcessingLog messageProcessingLog = messageProcessingLogClient.getMessageProcessingLogByGuid(requestContext, result.getMessageProcessingLogId());
        assertThat(messageProcessingLog.getIntegrationFlowName()).isEqualTo("Orders");
        assertThat(messageProcessingLog.getCorrelationId()).isEqualTo("corr-1");
    }

    @Test
    void reportsAFailedSending() {
        // With handleHttpError true, the stopped iFlow gives a 503 response instead of an
        // exception.
        MessageSendingResult handledError = adapter.sendMessage(context("/invoices", true));
        assertThat(handledError.getResponseEntity().getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);

        // The same call with handleHttpError false throws instead.
        assertThatThrownBy(() -> adapter.sendMessage(context("/invoices", false)))
            .isInstanceOf(CpiMessageProcessingException.class).hasMessageContaining("not started");
        // An address with no deployed iFlow throws even with handleHttpError true.
        assertThatThrownBy(() -> adapter.sendMessage(context("/unknown", true)))
            .isInstanceOf(CpiMessageProcessingException.class).hasMessageContaining("No deployed iFlow");
    }

    @Test
    void appendsTheRecordedPathToAWildcardSenderAddress() {
        // the stand-in matches the end of the called path with the iFlow's address
        deploy("Catalog", "/catalog/$metadata", "STARTED");
        // The wildcard is filled from the CamelHttpPath run-step property, giving
        // "/catalog/$metadata".
        MessageSendingContext context = context("/catalog/*", false);
        context.setRunStepPropertyValues(Map.of("CamelHttpPath", "$metadata"));

        MessageSendingResult result = adapter.sendMessage(context);

        assertThat(result.getUrl()).isEqualTo("https://tenant-iflmap.example/http/catalog/$metadata");
    }

    /**
     * A context for sending SOAP_ORDER as XML to the given sender address; only the address and
     * the error flag vary between calls.
     */
    private MessageSendingContext context(String senderUrl, boolean handleHttpError) {
        SenderMetadata senderMetadata = new SenderMetadata();
        senderMetadata.setUrl(senderUrl);
        HttpHeaders httpHeaders = new HttpHeaders();
        // set by the test message sender for every CPI message
        httpHeaders.set("SAP_MplCorrelationId", "corr-1");
        return MessageSendingContext.builder()
            .messagePayload(SOAP_ORDER)
            .messageType(FileType.XML)
            .httpHeaders(httpHeaders)
            .iflmapUrl("https://tenant-iflmap.example")
            .senderMetadata(senderMetadata)
            .runStepPropertyValues(Map.of())
            .requestContext(requestContext)
            .messageSenderFactory(new MessageSenderFactory(null, requestContext))
            .handleHttpError(handleHttpError)
            .build();
    }

    /**
     * Saves an integration flow with the given id, status and INFO log level, reachable at the
     * single endpoint address that sendMessage matches against the sender URL.
     */
    private void deploy(String iFlowId, String address, String status) {
        IntegrationContent content = new IntegrationContent();
        content.setId(iFlowId);
        content.setType("INTEGRATION_FLOW");
        content.setStatus(status);
        IntegrationContent.LogConfiguration logConfiguration = new IntegrationContent.LogConfiguration();
        logConfiguration.setLogLevel("INFO");
        content.setLogConfiguration(logConfiguration);
        Deployment deployment = new Deployment();
        deployment.setContent(content);
        deployment.setEndpoints(List.of(address));
        new Runtime(requestContext).save(deployment);
    }
}
