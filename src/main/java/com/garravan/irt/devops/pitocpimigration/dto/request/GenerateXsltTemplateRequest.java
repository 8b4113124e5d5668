package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Data;

/**
 * Asks for a channel mapping template that produces the adapter of the given model step (message
 * flow) of an existing iFlow.
 */
@Data
public class GenerateXsltTemplateRequest {

    private String iflowTrackedObjectId;

    private String modelStepId;
}
