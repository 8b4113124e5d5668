// Stand-in base of the maker's TPM business entity clients (company profile, subsidiaries, trading and communication partners).
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.trading.AbstractTpmPart;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.Parameter;
import com.garravan.integration.tpm.entity.trading.ProfileConfiguration;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;
import java.util.Objects;

/**
 * Entities live in the folder of their kind; their systems, identifiers, parameters and
 * configurations in SystemInstance, Identifier, Parameters, ... with "ParentId" = entity id, and
 * the channels of a system in CommunicationChannelTemplate with "ParentId" = system id.
 */
public abstract class AbstractBusinessEntityClient extends AbstractTpmClient {

    protected static final EntityKind COMPANY = new EntityKind("Company", TpmObjectType.CLOUD_COMPANY_PROFILE, "CompanyProfileConfiguration");

    protected static final EntityKind SUBSIDIARY = new EntityKind("Subsidiary", TpmObjectType.CLOUD_SUBSIDIARY, "CompanyProfileConfiguration");

    protected static final EntityKind TRADING_PARTNER = new EntityKind("TradingPartner", TpmObjectType.CLOUD_TRADING_PARTNER, "PartnerProfileConfiguration");

    protected static final EntityKind COMMUNICATION_PARTNER = new EntityKind("Communication_Partner", TpmObjectType.CLOUD_COMMUNICATION_PARTNER, "PartnerProfileConfiguration");

    protected static final String SIGNATURE_VERIFICATION_CONFIGURATION = "SignatureVerificationConfiguration";

    protected static final String AS2_INBOUND_DECRYPTION_CONFIGURATION = "As2InboundDecryptionConfiguration";

    private static final String SYSTEM = "SystemInstance";

    private static final String IDENTIFIER = "Identifier";

    private static final String PARAMETERS = "Parameters";

    private static final String CHANNEL = "CommunicationChannelTemplate";

    protected AbstractBusinessEntityClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    protected List<TpmBusinessEntity> metadata(RequestContext requestContext, EntityKind kind, String parentId) {
        return readAll(requestContext, kind.folder()).stream()
            .filter(node -> parentId == null || parentId.equals(text(node, PARENT_ID)))
            .map(node -> toMetadata(requestContext, kind, node))
            .toList();
    }

    // Null when the entity does not exist (or belongs to another parent).
    protected AggregatedTpmObject aggregate(RequestContext requestContext, EntityKind kind, String parentId, String id) {
        ObjectNode node = read(requestContext, kind.folder(), id);
        if (node == null || (parentId != null && !parentId.equals(text(node, PARENT_ID)))) {
            return null;
        }
        AggregatedTpmObject aggregated = new AggregatedTpmObject();
        aggregated.setTpmObjectDetails(toDetails(node));
        aggregated.setSystems(parts(requestContext, SYSTEM, id, System.class));
        aggregated.setIdentifiers(parts(requestContext, IDENTIFIER, id, Identifier.class));
        aggregated.setParameters(parts(requestContext, PARAMETERS, id, Parameter.class));
        for (System system : aggregated.getSystems()) {
            aggregated.getSystemIdToChannels().put(system.getId(), parts(requestContext, CHANNEL, system.getId(), Channel.class));
        }
        aggregated.setProfileConfiguration(parts(requestContext, kind.profileConfigurationFolder(), id, ProfileConfiguration.class).stream().findFirst().orElse(null));
        return aggregated;
    }

    protected TpmObjectDetails createEntity(RequestContext requestContext, EntityKind kind, String parentId, CreateBusinessEntityRequest request) {
        boolean nameTaken = readAll(requestContext, kind.folder()).stream().anyMatch(node -> Objects.equals(request.getName(), text(node, "Name")));
        if (nameTaken) {
            throw new ClientIntegrationException(String.format("%s with name %s already exists", kind.folder(), request.getName()));
        }
        ObjectNode node = TPM_JSON.valueToTree(request);
        String id = newId();
        node.put(ID, id);
        node.put(PARENT_ID, parentId);
        node.put("Version", "1.0");
        stamp(requestContext, node);
        write(requestContext, kind.folder(), id, node);
        return toDetails(node);
    }

    // Removes the entity with all its parts.
    protected void deleteEntity(RequestContext requestContext, EntityKind kind, String id) {
        require(requestContext, kind.folder(), id);
        for (ObjectNode system : readAllOfParent(requestContext, SYSTEM, id)) {
            readAllOfParent(requestContext, CHANNEL, text(system, ID)).forEach(channel -> delete(requestContext, CHANNEL, text(channel, ID)));
            delete(requestContext, SYSTEM, text(system, ID));
        }
        for (String partKind : List.of(IDENTIFIER, PARAMETERS, kind.profileConfigurationFolder(), SIGNATURE_VERIFICATION_CONFIGURATION, AS2_INBOUND_DECRYPTION_CONFIGURATION)) {
            readAllOfParent(requestContext, partKind, id).forEach(part -> delete(requestContext, partKind, text(part, ID)));
        }
        delete(requestContext, kind.folder(), id);
    }

    protected System createSystemOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId, CreateSystemRequest request) {
        requireEntity(requestContext, kind, parentId, ownerId);
        return toPart(createPart(requestContext, SYSTEM, ownerId, request), System.class);
    }

    protected Identifier createIdentifierOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId, CreateIdentifierRequest request) {
        requireEntity(requestContext, kind, parentId, ownerId);
        return toPart(createPart(requestContext, IDENTIFIER, ownerId, request), Identifier.class);
    }

    protected Channel createChannelOf(
        RequestContext requestContext,
        EntityKind kind,
        String parentId,
        String ownerId,
        String systemId,
        CreateCommunicationRequest request
    ) {
        requireEntity(requestContext, kind, parentId, ownerId);
        ObjectNode system = read(requestContext, SYSTEM, systemId);
        if (system == null || !ownerId.equals(text(system, PARENT_ID))) {
            throw new ClientIntegrationException(String.format("System %s of %s %s is not found", systemId, kind.folder(), ownerId));
        }
        return toPart(createPart(requestContext, CHANNEL, systemId, request), Channel.class);
    }

    protected void createConfigurationOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId, String configurationKind, Object request) {
        requireEntity(requestContext, kind, parentId, ownerId);
        createPart(requestContext, configurationKind, ownerId, request);
    }

    protected List<System> systemsOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId) {
        requireEntity(requestContext, kind, parentId, ownerId);
        return parts(requestContext, SYSTEM, ownerId, System.class);
    }

    protected List<Channel> channelsOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId, String systemId) {
        requireEntity(requestContext, kind, parentId, ownerId);
        return parts(requestContext, CHANNEL, systemId, Channel.class);
    }

    protected List<Identifier> identifiersOf(RequestContext requestContext, EntityKind kind, String parentId, String ownerId) {
        requireEntity(requestContext, kind, parentId, ownerId);
        return parts(requestContext, IDENTIFIER, ownerId, Identifier.class);
    }

    private void requireEntity(RequestContext requestContext, EntityKind kind, String parentId, String id) {
        ObjectNode node = require(requestContext, kind.folder(), id);
        if (parentId != null && !parentId.equals(text(node, PARENT_ID))) {
            throw new ClientIntegrationException(String.format("%s with id %s is not found under %s", kind.folder(), id, parentId));
        }
    }

    private ObjectNode createPart(RequestContext requestContext, String partKind, String parentId, Object request) {
        ObjectNode node = TPM_JSON.valueToTree(request);
        String id = newId();
        node.put(ID, id);
        node.put(PARENT_ID, parentId);
        stamp(requestContext, node);
        write(requestContext, partKind, id, node);
        return node;
    }

    private static <T extends AbstractTpmPart> List<T> parts(RequestContext requestContext, String partKind, String parentId, Class<T> type) {
        return readAllOfParent(requestContext, partKind, parentId).stream().map(node -> toPart(node, type)).toList();
    }

    private static <T extends AbstractTpmPart> T toPart(ObjectNode node, Class<T> type) {
        T part = convert(node, type);
        part.setRawPayload(raw(node));
        return part;
    }

    private static TpmObjectDetails toDetails(ObjectNode node) {
        TpmObjectDetails details = convert(node, TpmObjectDetails.class);
        details.setParentCompanyId(text(node, PARENT_ID));
        details.setRawPayload(raw(node));
        return details;
    }

    private TpmBusinessEntity toMetadata(RequestContext requestContext, EntityKind kind, ObjectNode node) {
        TpmBusinessEntity entity = convert(node, TpmBusinessEntity.class);
        entity.setObjectId(text(node, ID));
        entity.setDisplayedName(text(node, "Name"));
        entity.setVersion(text(node, "Version"));
        entity.setTpmObjectType(kind.type());
        entity.setParentId(text(node, PARENT_ID));
        entity.getArtifactProperties().setShortName(text(node, "ShortName"));
        entity.getArtifactProperties().setWebURL(text(node, "WebURL"));
        entity.setPayload(raw(node));
        if (kind == COMPANY) {
            readAllOfParent(requestContext, SUBSIDIARY.folder(), entity.getObjectId()).forEach(subsidiary -> entity.getTpmObjectReferences().add(
                new TpmObjectReference(TpmObjectType.CLOUD_SUBSIDIARY, text(subsidiary, ID), null)
            ));
        }
        return entity;
    }

    protected record EntityKind(String folder, TpmObjectType type, String profileConfigurationFolder) {
    }
}
