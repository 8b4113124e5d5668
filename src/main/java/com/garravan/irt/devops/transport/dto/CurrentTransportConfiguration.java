package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.TransportConfigurationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The transport configuration of an object on a landscape as it is now: the parameter values per
 * landscape item, the object names on each item and what is wrong with it.
 */
@Getter
@Setter
@ToString
public class CurrentTransportConfiguration implements Serializable {

    private String landscapeId;

    private String trackedObjectId;

    private String storedTransportConfigurationId;

    private TransportConfigurationData transportConfigurationData;

    /**
     * Keyed by landscape item id. The linked map keeps items in the order they were added.
     */
    private Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();

    /**
     * The messages of what is wrong with the configuration.
     */
    private List<String> validationErrors = new ArrayList<>();

    private List<RelatedObjectInfo> relatedObjectInfoList = new ArrayList<>();

    private List<SecurityContentReference> simpleSecurityContentReferences = new ArrayList<>();

    /**
     * Per landscape item id, only the references that item's system lacks.
     */
    private Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap = new LinkedHashMap<>();

    /**
     * Per landscape item id, the security content found on that item's system.
     */
    private Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap = new LinkedHashMap<>();
}
