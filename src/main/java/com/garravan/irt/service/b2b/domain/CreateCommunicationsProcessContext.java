/*
 * Context for creating communications for a business entity, held under the creation branch of
 * process contexts.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;

import lombok.Getter;
import lombok.ToString;

/**
 * The Lombok getter on the final request field implements the abstract creation-request accessor.
 */
@Getter
@ToString(callSuper = true)
public class CreateCommunicationsProcessContext extends AbstractCreateBusinessEntityProcessContext {

    /**
     * Request object that holds the information about required business entity.
     */
    private final CreateCommunicationsBusinessEntityRequest request;

    public CreateCommunicationsProcessContext(
        String processId,
        String organizationId,
        BusinessEntityProcessStage stage,
        RequestContext requestContext,
        CreateCommunicationsBusinessEntityRequest request
    ) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    /**
     * Returns the same title for every request, whatever it contains.
     */
    @Override
    public String getProcessTitle() {
        return "Communications creation process";
    }
}
