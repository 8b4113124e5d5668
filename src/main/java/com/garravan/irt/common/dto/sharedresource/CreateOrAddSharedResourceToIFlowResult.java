package com.garravan.irt.common.dto.sharedresource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Progress and outcome of a create-or-add request, kept in the cluster map under its request id
 * while the UI polls it.
 */
@Data
public class CreateOrAddSharedResourceToIFlowResult implements Serializable {

    private String requestId;
    private String organizationId;
    private String sharedResourceId;
    private boolean finished;
    private boolean failed;
    private String errorMessage;
    /**
     * Starts as an empty ArrayList, so logs can be appended at once, and the result stays
     * Serializable for the cluster map.
     */
    private List<String> progressLogs = new ArrayList<>();
}
