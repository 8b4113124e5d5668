/*
 * Base for create requests, adding the tracked object type that their validate methods require and
 * pass into the communications parameter checks.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public abstract class AbstractCreateBusinessEntityRequest extends AbstractBusinessEntityRequest {
    private TrackedObjectType trackedObjectType;

}
