// Stand-in base of the maker's MIG and MAG clients: each version is <system folder>/tpm/Mig|Mag/<version id (ObjectGUID)>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A version file holds "ObjectGUID" (version id), "Id" (object id, shared by all versions),
 * "Name", "Version", "Status", "ImportCorrelationGroupId", "ImportCorrelationObjectId" and
 * "AdministrativeData"; MAG versions also "SourceMig", "TargetMig" and "BaseMag", each with the
 * "ObjectGUID" of the version they use.
 */
public abstract class AbstractIntegrationAdvisoryClient extends AbstractTpmClient {

    protected static final String VERSION_ID = "ObjectGUID";

    private final String kind;

    private final TpmObjectType objectType;

    protected AbstractIntegrationAdvisoryClient(HttpClientsFactory httpClientsFactory, String kind, TpmObjectType objectType) {
        super(httpClientsFactory);
        this.kind = kind;
        this.objectType = objectType;
    }

    public List<IntegrationAdvisoryObject> getAllLatestMetadata(RequestContext requestContext) {
        return versionsByObject(requestContext).values().stream()
            .map(versions -> versions.stream().max(Comparator.comparing(version -> text(version, "Version"), AbstractIntegrationAdvisoryClient::compareVersions)).orElseThrow())
            .map(this::toLatestMetadata)
            .toList();
    }

    public String getRawById(RequestContext requestContext, String versionId) {
        return raw(require(requestContext, kind, versionId));
    }

    protected Map<String, List<ObjectNode>> versionsByObject(RequestContext requestContext) {
        Map<String, List<ObjectNode>> result = new LinkedHashMap<>();
        for (ObjectNode version : readAll(requestContext, kind)) {
            result.computeIfAbsent(text(version, ID), id -> new ArrayList<>()).add(version);
        }
        return result;
    }

    protected List<ObjectNode> versionsOf(RequestContext requestContext, String objectId) {
        return readAll(requestContext, kind).stream().filter(version -> objectId.equals(text(version, ID))).toList();
    }

    protected <T extends IntegrationAdvisoryObjectVersion> T toVersion(ObjectNode node, T version) {
        version.setObjectType(objectType);
        version.setObjectId(text(node, ID));
        version.setVersionId(text(node, VERSION_ID));
        version.setName(text(node, "Name"));
        version.setVersion(text(node, "Version"));
        version.setStatus(text(node, "Status"));
        version.setImportCorrelationGroupId(text(node, "ImportCorrelationGroupId"));
        version.setImportCorrelationObjectId(text(node, "ImportCorrelationObjectId"));
        if (node.hasNonNull(ADMINISTRATIVE_DATA)) {
            AdministrativeData administrativeData = convert(node.get(ADMINISTRATIVE_DATA), AdministrativeData.class);
            version.setModifiedBy(administrativeData.getModifiedBy());
            version.setModifiedDate(administrativeData.getModifiedAt());
        }
        return version;
    }

    // Versions like 1.0 and 1.10 are compared number by number.
    static int compareVersions(String first, String second) {
        String[] firstParts = String.valueOf(first).split("\\.");
        String[] secondParts = String.valueOf(second).split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String firstPart = i < firstParts.length ? firstParts[i] : "0";
            String secondPart = i < secondParts.length ? secondParts[i] : "0";
            int result = firstPart.matches("\\d+") && secondPart.matches("\\d+")
                ? Long.compare(Long.parseLong(firstPart), Long.parseLong(secondPart))
                : firstPart.compareTo(secondPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private IntegrationAdvisoryObject toLatestMetadata(ObjectNode node) {
        IntegrationAdvisoryObject metadata = new IntegrationAdvisoryObject();
        metadata.setObjectId(text(node, ID));
        metadata.setDisplayedName(text(node, "Name"));
        metadata.setVersion(text(node, "Version"));
        metadata.setTpmObjectType(objectType);
        metadata.setPayload(raw(node));
        if (node.hasNonNull(ADMINISTRATIVE_DATA)) {
            metadata.setAdministrativeData(convert(node.get(ADMINISTRATIVE_DATA), AdministrativeData.class));
        }
        metadata.setVersionId(text(node, VERSION_ID));
        metadata.setStatus(text(node, "Status"));
        metadata.setImportCorrelationGroupId(text(node, "ImportCorrelationGroupId"));
        metadata.setImportCorrelationObjectId(text(node, "ImportCorrelationObjectId"));
        return metadata;
    }
}
