/*
 * Base for business entity requests, adding the agentId that each validate method here requires to
 * be non-blank.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public abstract class AbstractBusinessEntityRequest extends AbstractProcessRequest {
    private String agentId;
}
