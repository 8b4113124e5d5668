/*
 * Carries a request to delete business entity data by partner profile ids. The validate method
 * requires a non-blank agentId and a non-empty id list, and throws an IllegalArgumentException if
 * either check fails.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public class DeleteBusinessEntityRequest extends AbstractBusinessEntityRequest{

    private List<String> partnerProfileIds;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "DeleteBusinessEntityRequest is not valid: ");

        validator.requireStringIsNotBlank(getAgentId(), "agentId is required");
        validator.requireCollectionIsNotEmpty(partnerProfileIds, "partnerProfileIds  must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
