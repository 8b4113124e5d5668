// Stands in for MagClient of the maker's Trading Partner Management client library; MAG versions are <system folder>/tpm/Mag/<version id>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.external_api.Mag;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagClient extends AbstractIntegrationAdvisoryClient {

    static final String KIND = "Mag";

    public MagClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, KIND, TpmObjectType.CLOUD_MAG);
    }

    public List<MagVersion> getMagVersions(RequestContext requestContext, String objectId) {
        return versionsOf(requestContext, objectId).stream()
            .map(node -> {
                MagVersion version = toVersion(node, new MagVersion());
                version.setSourceMigVersionId(node.path("SourceMig").path(VERSION_ID).asText(null));
                version.setTargetMigVersionId(node.path("TargetMig").path(VERSION_ID).asText(null));
                version.setBaseMagVersionId(node.path("BaseMag").path(VERSION_ID).asText(null));
                return version;
            })
            .toList();
    }

    public String getMagVersionInfoById(RequestContext requestContext, String versionId) {
        return getRawById(requestContext, versionId);
    }

    // As the external API gives them: SourceMig and TargetMig carry the whole MIG version.
    public List<Mag> getAllMagsExternalApi(RequestContext requestContext) {
        return versionsByObject(requestContext).entrySet().stream()
            .map(entry -> {
                Mag mag = new Mag();
                mag.setId(entry.getKey());
                mag.setName(text(entry.getValue().get(0), "Name"));
                JSONArray versions = new JSONArray();
                for (ObjectNode version : entry.getValue()) {
                    ObjectNode expanded = version.deepCopy();
                    for (String migReference : List.of("SourceMig", "TargetMig")) {
                        ObjectNode mig = read(requestContext, MigClient.KIND, version.path(migReference).path(VERSION_ID).asText(null));
                        if (mig != null) {
                            expanded.set(migReference, mig);
                        }
                    }
                    versions.put(new JSONObject(raw(expanded)));
                }
                mag.setMagVersions(versions);
                return mag;
            })
            .toList();
    }
}
