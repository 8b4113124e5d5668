/*
 * Sends one stored inbound test message to an API Management proxy and passes the proxy's response
 * to the API Management message handler as a testing result. sendMessage loads the test
 * integration object and the payload, and builds the headers. When the object asks for OAuth it
 * adds client credentials to the request context. It then takes the URL and HTTP method from the
 * message's trace properties, marks the message run as sent and sends through the common adapter.
 * A failure anywhere in that path is written onto the message run as SENT_WITH_ERROR instead of
 * being rethrown.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Credential;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CredentialDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.messagehandler.ApiManagementMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Implementation of test message sender for API Management Proxy.
 */
@Slf4j
@Service
public class ApiManagementTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Loads the integration object under test, scoped by the test run's organization id.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CredentialDao credentialDao;
    /**
     * Injected under the "httpClientsFactoryForCloudIntegration" qualifier; each send pairs it
     * with the request context in a new MessageSenderFactory.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final ApiManagementMessageHandler apiManagementMessageHandler;
    private final CommonMessageAdapter commonMessageAdapter;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Message sender constructor
     * @param integrationObjectSearchService service to search Integration Objects
     * @param blobStoreEntryDao DAO class to access blob store entries
     * @param credentialDao credential DAO class
     * @param messageRunDao message run DAO class
     * @param httpClientsFactoryForCloudIntegration factory of http clients for Cloud Integration
     * @param apiManagementMessageHandler handler to receive API Management Testing results
     * @param commonMessageAdapter common message adapter for different testing platforms
     * @param requestContextCreationService request context creation service
     */
    public ApiManagementTestMessageSender(IntegrationObjectSearchService integrationObjectSearchService,
                                          BlobStoreEntryDao blobStoreEntryDao,
                                          CredentialDao credentialDao,
                                          MessageRunDao messageRunDao,
                                          @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
                                          ApiManagementMessageHandler apiManagementMessageHandler,
                                          CommonMessageAdapter commonMessageAdapter,
                                          RequestContextCreationService requestContextCreationService) {
        // The parent keeps both DAOs; this class reads them as the inherited fields
        // blobStoreEntryDao and messageRunDao.
        super(blobStoreEntryDao, messageRunDao);
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.credentialDao = credentialDao;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.apiManagementMessageHandler = apiManagementMessageHandler;

        this.commonMessageAdapter = commonMessageAdapter;
        this.requestContextCreationService = requestContextCreationService;
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent testSystemAgent, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}", inboundMessage, testRun, testSystemAgent, requestContext);
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        try {
            // The integration object and the payload are both fetched under the test run's
            // organization id; batchMode is handed through to the DAO calls.
            IntegrationObject testIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId());

            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);

            // Headers are built for the API_MANAGEMENT platform from the inbound message's
            // additional data and the test configuration the run used; the second argument is
            // deliberately null here.
            HttpHeaders httpHeaders = prepareHttpHeaders(
                Platform.API_MANAGEMENT,
                null,
                inboundMessage.getDeserializedAdditionalData(),
                testRun.getDeserializedAdditionalData().getUsedTestConfiguration()
            );

            // The stored payload is decompressed and sent as raw bytes, so the body reaches the
            // proxy without re-encoding.
            HttpEntity<byte[]> request = new HttpEntity<>(inboundMessagePayload.getDecompressedPayload(), httpHeaders);

            boolean useOAuthForTesting = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isUseOAuthForTesting();

            if (useOAuthForTesting) {
                enhanceRequestContextWithCredentials(requestContext, testIntegrationObject);
            }

            // Trace properties must be parsed before they are read, otherwise the name-keyed map
            // that the URL and method helpers look up would be built from unparsed data.
            inboundMessage.parseTraceMessageProperties();
            Map<String, RunStepProperty> runStepPropertyMap =
                Utils.buildIdToObjectMap(inboundMessage.getTraceMessageProperties(), AbstractMessageProperty::getName);

            String url = defineApiProxyTestingUrl(testSystemAgent, testIntegrationObject, runStepPropertyMap);
            HttpMethod httpMethod = defineApiProxyHttpMethod(runStepPropertyMap);

            // The run is marked sent, with the current time and a cleared error, before the
            // request goes out; if the send then fails, the catch block overwrites this with
            // SENT_WITH_ERROR.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

            // A fresh factory per call binds the request context as it stands after any OAuth
            // enrichment.
            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContext);

            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                .testSystemAgent(testSystemAgent)
                .request(request)
                .httpMethod(httpMethod)
                .csrfProtected(false)
                .messageSenderFactory(messageSenderFactory)
                .iflmapUrl(url)
                .httpHeaders(httpHeaders)
                .inboundMessagePayload(inboundMessagePayload)
                .shouldUseOauth(
                    testIntegrationObject
                        .getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .isUseOAuthForTesting()
                )
                .requestContext(requestContext).build();

            // The adapter picks the OAuth or plain path from the context's shouldUseOauth value
            // and returns the proxy response as a string body.
            ResponseEntity<String> responseEntity = commonMessageAdapter.sendMessageWithOauthOption(
                messageSendingContext
            );

            ApiManagementReceivedMessage receivedMessage = new ApiManagementReceivedMessage();
            receivedMessage.setType(ReceivedMessageType.TESTING_RESULT);
            receivedMessage.setTestRun(testRun);
            receivedMessage.setInboundMessage(inboundMessage);
            // A missing response body becomes a null payload; otherwise it is re-encoded as UTF-8
            // bytes. toSingleValueMap keeps only the first value of each header name.
            receivedMessage.setPayload(responseEntity.getBody() != null ? responseEntity.getBody().getBytes(StandardCharsets.UTF_8) : null);
            receivedMessage.setHeaders(responseEntity.getHeaders().toSingleValueMap());

            // The response is handed over as a TESTING_RESULT for the run's organization; result
            // evaluation happens in the handler, not here.
            apiManagementMessageHandler.handleMessage(receivedMessage, testRun.getOrganizationId());
        } catch (Exception ex) {
            // The full stack trace is embedded in the message text, so it is stored on the message
            // run as well as logged.
            String errorMessage = String.format("Error occurred while sending message %s for test run %s: %s",
                inboundMessageId, testRunId, ExceptionUtils.getStackTrace(ex)
            );
            log.error(errorMessage, ex);

            // The message run is re-read and updated instead of reusing the sent-status update.
            // serializeAdditionalData runs before update so the additional data is persisted in
            // serialized form.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setErrorMessage(errorMessage);
            messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);

            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        }
    }

    /**
     * Looks up the client-secret credential whose id is stored on the integration object and
     * decrypts its value. It passes the client id, the secret and the object to the
     * request-context service. A missing credential raises ApplicationException, which sendMessage
     * catches and records on the message run.
     */
    private void enhanceRequestContextWithCredentials(RequestContext baseRequestContext, IntegrationObject testIntegrationObject) {
        String apiProxyClientSecretCredentialId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyClientSecretCredentialId();
        Credential credential = credentialDao.selectById(apiProxyClientSecretCredentialId);

        if (credential == null) {
            throw new ApplicationException(String.format("Can't find API Proxy client secret credential by id %s", apiProxyClientSecretCredentialId));
        }

        String decryptedSecret = GarravanCipher.create().decrypt(credential.getValue());

        requestContextCreationService.enhanceRequestContextForTestingWithCredentials(
            baseRequestContext,
            testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyClientId(),
            decryptedSecret,
            testIntegrationObject
        );
    }

    /**
     * Builds the proxy URL by plain concatenation: the HTTPS host on port 443 from the agent, then
     * the proxy base URL, an optional path suffix and an optional query. For example, with base
     * "/v1", suffix "/items" and query "id=5", the host part is followed by "/v1/items?id=5". No
     * separators are added except "?", so the suffix must carry its own leading slash.
     */
    private String defineApiProxyTestingUrl(Agent testSystemAgent,
                                            IntegrationObject testIntegrationObject,
                                            Map<String, RunStepProperty> runStepPropertyMap) {
        String testingUrl = Agent.buildUrl(Protocol.https, testSystemAgent.getDeserializedAdditionalData().getMessageProcessingHost(), 443);

        String url = testingUrl + testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyBaseUrl();
        RunStepProperty apiProxyTestingPathSuffixProperty = runStepPropertyMap.get("ApiProxyTestingPathSuffix");
        if (apiProxyTestingPathSuffixProperty != null && apiProxyTestingPathSuffixProperty.getValue() != null) {
            url += apiProxyTestingPathSuffixProperty.getValue();
        }
        RunStepProperty apiProxyTestingQueryStringProperty = runStepPropertyMap.get("ApiProxyTestingQueryString");
        // "?" is added whenever the property value is non-null, so an empty query string still
        // yields a trailing "?".
        if (apiProxyTestingQueryStringProperty != null && apiProxyTestingQueryStringProperty.getValue() != null) {
            url += "?";
            url += apiProxyTestingQueryStringProperty.getValue();
        }

        return url;
    }

    /**
     * The property may be absent, in which case null is passed and the adapter decides the method.
     */
    private HttpMethod defineApiProxyHttpMethod(Map<String, RunStepProperty> runStepPropertyMap) {
        RunStepProperty httpMethodProperty = runStepPropertyMap.get("ApiProxyTestingHttpMethod");
        return commonMessageAdapter.defineHttpMethod(httpMethodProperty);
    }
}
