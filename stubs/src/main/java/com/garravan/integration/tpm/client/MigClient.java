// Stands in for MigClient of the maker's Trading Partner Management client library; MIG versions are <system folder>/tpm/Mig/<version id>.json.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.external_api.Mig;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigClient extends AbstractIntegrationAdvisoryClient {

    static final String KIND = "Mig";

    public MigClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, KIND, TpmObjectType.CLOUD_MIG);
    }

    public List<IntegrationAdvisoryObjectVersion> getMigVersions(RequestContext requestContext, String objectId) {
        return versionsOf(requestContext, objectId).stream().map(node -> toVersion(node, new IntegrationAdvisoryObjectVersion())).toList();
    }

    public String getMigVersionInfoById(RequestContext requestContext, String versionId) {
        return getRawById(requestContext, versionId);
    }

    public List<Mig> getAllMigsExternalApi(RequestContext requestContext) {
        return versionsByObject(requestContext).entrySet().stream()
            .map(entry -> {
                Mig mig = new Mig();
                mig.setId(entry.getKey());
                mig.setName(text(entry.getValue().get(0), "Name"));
                JSONArray versions = new JSONArray();
                entry.getValue().forEach(version -> versions.put(new JSONObject(raw(version))));
                mig.setMigVersions(versions);
                return mig;
            })
            .toList();
    }
}
