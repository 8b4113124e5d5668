// Stands in for HttpMessageSender of the maker's client library: delivers a message to a deployed iFlow of the stand-in Cloud Integration tenant, which records its message processing log, or to an API proxy of the stand-in API Management system.
package com.garravan.integration.common.client;

import com.garravan.integration.apimgmt.client.ApiProxyRuntime;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.stub.Deployment;
import com.garravan.integration.cpi.stub.MessageLogs;
import com.garravan.integration.cpi.stub.Runtime;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * The iFlow is the deployed one whose sender address (from its .iflw, see Deployment) ends the
 * URL path; the stand-in runs no integration logic, so the iFlow answers with the message it got.
 * Errors are thrown as RestTemplate throws them for the HTTP status.
 */
public class HttpMessageSender {

    private static final String CORRELATION_ID_HEADER = "SAP_MplCorrelationId";

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public HttpMessageSender(HttpClientsFactory httpClientsFactory) {
    }

    /**
     * httpMethod is ignored here, so a GET is delivered like a POST, and the body echoed back is
     * the response. The client's name and signature point to it sending with the given method, and
     * a tenant's answer comes from the iFlow.
     */
    public ResponseEntity<String> sendMessage(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
        Optional<ResponseEntity<String>> apiProxyResponse = ApiProxyRuntime.call(requestContext, url, request);
        if (apiProxyResponse.isPresent()) {
            return apiProxyResponse.get();
        }
        Date start = new Date();
        String path = URI.create(url).getPath();
        Runtime runtime = new Runtime(requestContext);
        Deployment deployment = runtime.all().stream()
            .filter(candidate -> "INTEGRATION_FLOW".equals(candidate.getContent().getType()))
            .filter(candidate -> candidate.getEndpoints().stream().anyMatch(endpoint -> path != null && path.endsWith(endpoint.startsWith("/") ? endpoint : "/" + endpoint)))
            .findFirst()
            .orElseThrow(() -> HttpClientErrorException.create(HttpStatus.NOT_FOUND, "No deployed iFlow listens on " + path, HttpHeaders.EMPTY, null, StandardCharsets.UTF_8));
        if (!"STARTED".equals(deployment.getContent().getStatus())) {
            throw HttpServerErrorException.create(HttpStatus.SERVICE_UNAVAILABLE, "iFlow " + deployment.getContent().getId() + " is not started", HttpHeaders.EMPTY, null, StandardCharsets.UTF_8);
        }

        Map<String, String> headers = request.getHeaders().toSingleValueMap();
        String correlationId = headers.entrySet().stream()
            .filter(header -> header.getKey().equalsIgnoreCase(CORRELATION_ID_HEADER))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElseGet(() -> UUID.randomUUID().toString());
        byte[] body = request.getBody() == null ? new byte[0] : request.getBody();
        MessageProcessingLog messageProcessingLog = new MessageLogs(requestContext)
            .record(deployment.getContent().getId(), correlationId, headers, body, deployment.getContent().getLogConfiguration().getLogLevel(), start);

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("SAP_MessageProcessingLogID", messageProcessingLog.getMessageGuid());
        responseHeaders.add(CORRELATION_ID_HEADER, correlationId);
        if (request.getHeaders().getContentType() != null) {
            responseHeaders.setContentType(request.getHeaders().getContentType());
        }
        return new ResponseEntity<>(new String(body, StandardCharsets.UTF_8), responseHeaders, HttpStatus.OK);
    }

    // Here the caller's own headers carry the credentials instead of the client's token; the
    // stand-in checks no credentials, so the message is delivered the same way.
    public ResponseEntity<String> sendMessageWithoutAuthentication(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
        return sendMessage(requestContext, url, httpMethod, request);
    }
}
