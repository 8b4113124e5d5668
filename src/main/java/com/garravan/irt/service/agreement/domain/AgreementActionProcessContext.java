/*
 * Holds the state of one agreement action run: the process and organization ids handed to the
 * parent, a mutable stage, the originating request and the request context. The class-level
 * @Setter skips the final fields, so stage is the only field that can be set here. The request
 * context is both transient and @JsonIgnore, so it is left out of Java and Jackson serialization.
 */
package com.garravan.irt.service.agreement.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Setter
@ToString(callSuper = true)
@Slf4j
public class AgreementActionProcessContext extends AbstractProgressResult {

    @Getter
    private AgreementActionProcessStage stage;

    @Getter
    private final AgreementActionProcessRequest request;

    @Getter
    @JsonIgnore
    private final transient RequestContext requestContext;

    public AgreementActionProcessContext(
        String processId,
        String organizationId,
        AgreementActionProcessStage stage,
        RequestContext requestContext,
        AgreementActionProcessRequest request
    ) {
        super(processId, organizationId);
        this.stage = stage;
        this.requestContext = requestContext;
        this.request = request;
    }

    public String getProcessTitle() {
        // Exhaustive switch with no default, so adding an AgreementAction constant without a case
        // here fails compilation; a null action throws NullPointerException.
        return switch (request.getAgreementAction()) {
            case ACTIVATE -> "Agreement activation process";
            case DEACTIVATE -> "Agreement deactivation process";
            case UPDATE -> "Agreement update process";
            case DELETE -> "Agreement delete process";
        };
    }
}
