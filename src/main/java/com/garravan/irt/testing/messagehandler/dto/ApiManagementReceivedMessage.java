package com.garravan.irt.testing.messagehandler.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The response of an API proxy call made by a test run, stored as the result for the inbound
 * message that was sent; or, posted by the proxy to /api/api-proxy/record-messages, a call of the
 * proxy (request and response) to record. Payloads are Base64 in JSON.
 */
@Getter
@Setter
@ToString(exclude = {"payload", "requestPayload"})
public class ApiManagementReceivedMessage implements ReceivedMessage, Serializable {

    // These three fields are set in code and are left out of JSON, so a request posted to the
    // record endpoint cannot fill them.
    @JsonIgnore
    private ReceivedMessageType type;
    @JsonIgnore
    private TestRun testRun;
    @JsonIgnore
    private Message inboundMessage;
    // the response of the proxy
    private byte[] payload;
    private Map<String, String> headers;

    // the recorded call: the API Management agent, the proxy's name and the request it got
    private String agentId;
    private String apiProxyName;
    private String httpMethod;
    // the part of the request path after the proxy's base path, and the query string without "?"
    private String pathSuffix;
    private String queryString;
    private Map<String, String> requestHeaders;
    // Both payloads are left out of toString so their bytes do not end up in log lines.
    private byte[] requestPayload;
}
