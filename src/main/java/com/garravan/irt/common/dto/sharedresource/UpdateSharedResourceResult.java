/*
 * Serializable progress and outcome of a shared resource update: finished and failed flags, an
 * error message, updated iFlow ids and progress log lines. Both lists start empty.
 */
package com.garravan.irt.common.dto.sharedresource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UpdateSharedResourceResult implements Serializable {

    private String requestId;
    private String organizationId;
    private boolean finished;
    private boolean failed;
    private String errorMessage;
    private List<String> updatedIntegrationFlowIds = new ArrayList<>();
    private List<String> progressLogs = new ArrayList<>();
}
