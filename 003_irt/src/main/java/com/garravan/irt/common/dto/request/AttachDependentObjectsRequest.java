package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class AttachDependentObjectsRequest {

    private String ticketId;
    private List<String> trackedObjectIds;
    private boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario;
}
