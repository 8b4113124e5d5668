/*
 * Context for a creation process built from a request with components. The Lombok getter on the
 * final request field implements the abstract accessor, and the process title is derived from the
 * request's tracked object type.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class BusinessEntityProcessContext extends AbstractCreateBusinessEntityProcessContext {

    /**
     * Request object that holds the information about required business entity.
     */
    private final CreateBusinessEntityWithComponentsRequest request;

    public BusinessEntityProcessContext(
        String processId,
        String organizationId,
        BusinessEntityProcessStage stage,
        RequestContext requestContext,
        CreateBusinessEntityWithComponentsRequest request
    ) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        String processTitle;
        // The title depends only on the tracked object type. For example, CLOUD_SUBSIDIARY gives
        // "Subsidiary creation process". If the request is null, or its type is null, Java throws
        // NullPointerException here before any case is matched.
        switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER:
                processTitle = "Trading partner creation process";
                break;
            case CLOUD_COMMUNICATION_PARTNER:
                processTitle = "Communication partner creation process";
                break;
            case CLOUD_SUBSIDIARY:
                processTitle = "Subsidiary creation process";
                break;
            // Any other tracked object type, including a constant added to that enum later, has no
            // title. It fails with IllegalStateException instead of returning null.
            default:
                throw new IllegalStateException("Unexpected value: " + request.getTrackedObjectType());
        }
        return processTitle;
    }
}
