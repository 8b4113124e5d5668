package com.garravan.irt.testing.testmessagesending.infrastructure;

import com.garravan.integration.common.entity.RequestContext;

/**
 * Derives from a request context the one that reaches the tenant itself: the tenant's default
 * runtime location, without the settings that only apply to sending messages.
 */
public class RequestContextSelector {

    private final RequestContext requestContext;

    public RequestContextSelector(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * The copy points at the default runtime location and has no message-sending properties; the
     * wrapped context itself stays as it is.
     */
    public RequestContext getRequestContextForAgent() {
        return requestContext.toBuilder()
            .runtimeLocationId(requestContext.getDefaultRuntimeLocationId())
            .messageSendingAdditionalProperties(null)
            .build();
    }
}
