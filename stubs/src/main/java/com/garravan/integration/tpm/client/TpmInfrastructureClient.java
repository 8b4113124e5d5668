// Stands in for TpmInfrastructureClient of the maker's Trading Partner Management client library; system types are <system folder>/tpm/SystemType/<id>.json, type systems tpm/TypeSystem/<id>.json with their "Versions".
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;

import java.util.ArrayList;
import java.util.List;

public class TpmInfrastructureClient extends AbstractTpmClient {

    private static final String SYSTEM_TYPE = "SystemType";

    private static final String TYPE_SYSTEM = "TypeSystem";

    public TpmInfrastructureClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<SystemType> getSystemTypes(RequestContext requestContext) {
        return readAll(requestContext, SYSTEM_TYPE).stream().map(node -> convert(node, SystemType.class)).toList();
    }

    // A JSON array of all system types as the tenant stores them.
    public String getAllSystemTypesAsRawPayload(RequestContext requestContext) {
        ArrayNode systemTypes = TPM_JSON.createArrayNode();
        readAll(requestContext, SYSTEM_TYPE).forEach(systemTypes::add);
        return raw(systemTypes);
    }

    public String createSystemType(RequestContext requestContext, String name, String description) {
        boolean nameTaken = getSystemTypes(requestContext).stream().anyMatch(systemType -> name.equals(systemType.getName()));
        if (nameTaken) {
            throw new ClientIntegrationException(String.format("System type %s already exists", name));
        }
        String id = newId();
        ObjectNode systemType = TPM_JSON.createObjectNode();
        systemType.put("id", id);
        systemType.put("name", name);
        systemType.put("description", description);
        stamp(requestContext, systemType);
        write(requestContext, SYSTEM_TYPE, id, systemType);
        return id;
    }

    public List<TypeSystemVersion> getTypeSystemVersions(RequestContext requestContext, String typeSystemId) {
        List<TypeSystemVersion> versions = new ArrayList<>();
        require(requestContext, TYPE_SYSTEM, typeSystemId).path("Versions").forEach(version -> versions.add(convert(version, TypeSystemVersion.class)));
        return versions;
    }
}
