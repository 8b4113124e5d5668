// Stands in for RequestContext of the maker's Cloud Integration client library: where and how one call reaches a tenant.
package com.garravan.integration.common.entity;

import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(toBuilder = true)
public class RequestContext {

    private final ConnectionProperties connectionProperties;

    private final String runtimeLocationId;

    private final String defaultRuntimeLocationId;

    private final MessageSendingAdditionalProperties messageSendingAdditionalProperties;
}
