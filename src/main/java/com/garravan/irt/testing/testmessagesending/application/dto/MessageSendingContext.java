/*
 * Holds, in one mutable object, the inputs and derived pieces of a single test message send:
 * payload, target agent, URLs, HTTP method and headers, OAuth choices and run-step properties.
 * Lombok generates accessors, a builder and an all-args constructor, so instances come from one of
 * those two.
 */
package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The generated toString skips the excluded fields and prints only the headers, sender metadata,
 * channel and OAuth URLs, wrapper key, request context, run-step properties and handleHttpError.
 */
@Getter
@Setter
@ToString(exclude = {"messagePayload", "testSystemAgent", "request", "url", "httpMethod",
    "requestMethod", "csrfProtected", "messageSenderFactory", "iflmapUrl", "inboundMessagePayload",
    "shouldUseOauth", "messageType"})
@AllArgsConstructor
@Builder
public class MessageSendingContext {

  private byte[] messagePayload;
  private Agent testSystemAgent;
  private HttpEntity<byte[]> request;
  private String url;
  private HttpMethod httpMethod;
  private RequestMethod requestMethod;
  // Left false when the builder does not set it, like the other boolean flags.
  private boolean csrfProtected;
  private MessageSenderFactory messageSenderFactory;
  private String iflmapUrl;
  private HttpHeaders httpHeaders;
  private SenderMetadata senderMetadata;
  private BlobStoreEntry inboundMessagePayload;
  private String httpToDirectChannelUrl;
  private String httpToJmsChannelUrl;
  private String oauthUrl;
  private String restTemplateWrapperKey;
  private boolean shouldUseOauth;
  private RequestContext requestContext;
  private Map<String, String> runStepPropertyValues;
  private FileType messageType;
  private boolean handleHttpError;

}
