/*
 * Context for deleting a business entity. It extends the base process context directly, so it is
 * not one of the creation contexts.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.DeleteBusinessEntityRequest;

import lombok.Getter;
import lombok.ToString;

/**
 * The Lombok getter on the final request field satisfies the base class's abstract getRequest.
 */
@Getter
@ToString(callSuper = true)
public class DeleteBusinessEntityProcessContext extends AbstractBusinessEntityProcessContext {

    /**
     * Request object that holds the information about required business entity.
     */
    private final DeleteBusinessEntityRequest request;

    public DeleteBusinessEntityProcessContext(
        String processId,
        String organizationId,
        BusinessEntityProcessStage stage,
        RequestContext requestContext,
        DeleteBusinessEntityRequest request
    ) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    /**
     * Returns a fixed title that does not depend on the delete request.
     */
    @Override
    public String getProcessTitle() {
        return "Partner Profile deletion process";
    }
}
