/*
 * Narrows the shared process context to creation processes: it adds no state, passes its
 * constructor arguments straight to the base context, and redeclares the request accessor so that
 * subclasses must return a creation request.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.AbstractCreateBusinessEntityRequest;

import lombok.ToString;

@ToString(callSuper = true)
public abstract class AbstractCreateBusinessEntityProcessContext extends AbstractBusinessEntityProcessContext {

    public AbstractCreateBusinessEntityProcessContext(
        String requestId,
        String organizationId,
        BusinessEntityProcessStage stage,
        RequestContext requestContext
    ) {
        super(requestId, organizationId, stage, requestContext);
    }

    /**
     * The covariant return type lets code that holds any creation context get the creation request
     * without a cast.
     */
    @Override
    abstract public AbstractCreateBusinessEntityRequest getRequest();
}
