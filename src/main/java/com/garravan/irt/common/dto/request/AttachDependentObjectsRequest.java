/*
 * A ticket id, tracked object ids, and a flag about configuration scenario resolution.
 */
package com.garravan.irt.common.dto.request;

import java.util.Set;

import lombok.Data;

@Data
public class AttachDependentObjectsRequest {

    private String ticketId;
    private Set<String> trackedObjectIds;
    private boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario;
}
