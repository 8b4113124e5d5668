package com.garravan.irt.testing.eventmesh.infrastructure.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An integration through SAP Event Mesh: test messages are published to the input topics, results
 * are read from the output topics.
 */
@Data
public class CreateEventMeshIntegrationObjectRequest {

    private String agentId;
    private String technicalName;
    private String displayedName;
    /**
     * Both lists start empty, so an omitted field reads as no topics rather than null.
     */
    private List<String> inputTopicPatterns = new ArrayList<>();
    private List<String> outputTopicPatterns = new ArrayList<>();
}
