package com.garravan.irt.service.b2b.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.b2b.api.AbstractBusinessEntityRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Context object that maintains the state of a business entity creation or deletion process.
 */
@Setter
@Getter
@ToString(callSuper = true)
public abstract class AbstractBusinessEntityProcessContext extends AbstractProgressResult {

    /**
     * Current state of business entity process.
     */
    private BusinessEntityProcessStage stage;

    /**
     * Request context for current business entity process.
     */
    @JsonIgnore
    private final transient RequestContext requestContext;

    /**
     * The request context is final and excluded from JSON and Java serialization, so a
     * deserialized copy carries null here; only the live instance holds it. The stage stays
     * mutable so the process can advance after construction.
     */
    public AbstractBusinessEntityProcessContext(
        String requestId,
        String organizationId,
        BusinessEntityProcessStage stage,
        RequestContext requestContext
    ) {
        // Request and organization ids are passed up to the progress result, which owns them.
        super(requestId, organizationId);
        this.stage = stage;
        this.requestContext = requestContext;
    }

    /**
     * Returns the request of the business entity operation.
     *
     * @return base typed {@link AbstractBusinessEntityRequest}
     */
    abstract public AbstractBusinessEntityRequest getRequest();

    /**
     * Returns the title of current business entity process.
     *
     * @return {@link String}
     */
    abstract public String getProcessTitle();

}
