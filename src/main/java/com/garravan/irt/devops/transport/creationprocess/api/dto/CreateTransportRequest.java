/*
 * A serializable carrier of one transport to create. It holds its landscape, type and registry
 * data, the tickets and tracked objects it carries, and maps keyed by child id. Its collections
 * start empty, and the maps keep insertion order.
 */
package com.garravan.irt.devops.transport.creationprocess.api.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One transport to create, with the tickets and objects it carries.
 */
@Data
public class CreateTransportRequest implements Serializable {

    /**
     * The id of this single creation. CreateTransportsProcessApi fills it with a random UUID when
     * it is null, and sends it as the requestId header.
     */
    private String requestId;
    /**
     * Id of the start-transports operation this request belongs to, if any.
     */
    private String startTransportRequestId;
    private String name;
    private String landscapeId;
    private TransportType type;
    private RegistryType registryType;
    private String externalId;
    private String groupId;
    private String swcName;
    private String exportFileId;
    private boolean importOnlyIFlowConfiguration;
    private List<String> ticketIds = new ArrayList<>();
    private List<String> trackedObjectIds = new ArrayList<>();
    private List<XiReferenceMetadata> xiReferenceMetadataList = new ArrayList<>();
    private Map<String, List<String>> ctsChildIdToTrackedObjectIds = new LinkedHashMap<>();
    private Map<String, List<XiReferenceMetadata>> ctsChildIdToXiReferenceMetadataList = new LinkedHashMap<>();
}
