// Stands in for B2BScenarioClient of the maker's Trading Partner Management client library; an agreement's B2B scenarios are the business transactions of <system folder>/tpm/B2BScenarioDetails/<its details id>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class B2BScenarioClient extends AbstractTpmClient {

    private final AgreementClient agreementClient;

    public B2BScenarioClient(HttpClientsFactory httpClientsFactory, AgreementClient agreementClient) {
        super(httpClientsFactory);
        this.agreementClient = agreementClient;
    }

    public List<B2BScenarioMetadata> getB2BScenariosForAgreement(RequestContext requestContext, TpmObjectMetadata agreement) {
        ObjectNode details = read(requestContext, B2BScenarioDetails.KIND, agreement.getB2bScenarioDetailsId());
        return B2BScenarioDetails.transactions(details).stream()
            .map(transaction -> toMetadata(requestContext, agreement, details, transaction))
            .toList();
    }

    // The scenario id is "<agreement id>|<business transaction id>"; the bare transaction id is accepted too.
    public B2BScenarioMetadata getSingleMetadata(RequestContext requestContext, String agreementId, String b2bScenarioId) {
        String transactionId = b2bScenarioId.startsWith(agreementId + "|") ? b2bScenarioId.substring(agreementId.length() + 1) : b2bScenarioId;
        return getB2BScenariosForAgreement(requestContext, agreementClient.getSingleMetadata(requestContext, agreementId)).stream()
            .filter(scenario -> scenario.getObjectId().equals(agreementId + "|" + transactionId))
            .findFirst()
            .orElseThrow(() -> new ClientIntegrationException(String.format("B2B scenario %s of agreement %s is not found", transactionId, agreementId)));
    }

    public JSONObject getB2BScenariosForAgreementAsJsonObject(RequestContext requestContext, String agreementId) {
        TpmObjectMetadata agreement = agreementClient.getSingleMetadata(requestContext, agreementId);
        return new JSONObject(raw(require(requestContext, B2BScenarioDetails.KIND, agreement.getB2bScenarioDetailsId())));
    }

    // Replaces the agreement's B2B scenarios; an active agreement becomes EDITED until it is updated again.
    public void updateB2BScenario(RequestContext requestContext, String agreementId, String b2bScenarioDetailsId, String payload) {
        ObjectNode agreement = require(requestContext, AgreementClient.KIND, agreementId);
        if (!b2bScenarioDetailsId.equals(text(agreement, "B2BScenarioDetailsId"))) {
            throw new ClientIntegrationException(String.format("B2B scenarios %s do not belong to agreement %s", b2bScenarioDetailsId, agreementId));
        }
        ObjectNode details;
        try {
            details = (ObjectNode) TPM_JSON.readTree(payload);
        } catch (IOException | ClassCastException ex) {
            throw new ClientIntegrationException("B2B scenarios payload is not a JSON object", ex);
        }
        details.put("id", b2bScenarioDetailsId);
        details.set(ADMINISTRATIVE_DATA, read(requestContext, B2BScenarioDetails.KIND, b2bScenarioDetailsId).get(ADMINISTRATIVE_DATA));
        stamp(requestContext, details);
        write(requestContext, B2BScenarioDetails.KIND, b2bScenarioDetailsId, details);
        AgreementClient.markEdited(agreement);
        stamp(requestContext, agreement);
        write(requestContext, AgreementClient.KIND, agreementId, agreement);
    }

    private static B2BScenarioMetadata toMetadata(RequestContext requestContext, TpmObjectMetadata agreement, ObjectNode details, ObjectNode transaction) {
        B2BScenarioMetadata metadata = new B2BScenarioMetadata();
        metadata.setObjectId(agreement.getObjectId() + "|" + text(transaction, ID));
        metadata.setDisplayedName(B2BScenarioDetails.transactionProperty(transaction, "Name"));
        metadata.setVersion(agreement.getVersion());
        metadata.setTpmObjectType(TpmObjectType.CLOUD_B2B_SCENARIO);
        metadata.setPayload(raw(transaction));
        JsonNode administrativeData = transaction.hasNonNull(ADMINISTRATIVE_DATA) ? transaction.get(ADMINISTRATIVE_DATA) : details.get(ADMINISTRATIVE_DATA);
        if (administrativeData != null) {
            metadata.setAdministrativeData(convert(administrativeData, AdministrativeData.class));
        }
        metadata.setAgreementId(agreement.getObjectId());
        metadata.getTpmObjectReferences().add(new TpmObjectReference(TpmObjectType.CLOUD_AGREEMENT, agreement.getObjectId(), null));

        String direction = B2BScenarioDetails.transactionProperty(transaction, "Direction");
        metadata.setDirection(direction == null ? null : B2BScenarioMetadata.Direction.valueOf(direction));
        metadata.setInitiator(B2BScenarioDetails.transactionProperty(transaction, "Initiator"));
        metadata.setReactor(B2BScenarioDetails.transactionProperty(transaction, "Reactor"));
        metadata.setActivated(transaction.path("Activated").asBoolean(false));
        metadata.setUpdateStatus(text(transaction, "UpdateStatus"));
        metadata.setSenderSystemPurpose(B2BScenarioDetails.choreographyProperty(transaction, "SENDER_SYSTEM", "Label_Purpose"));
        metadata.setReceiverSystemPurpose(B2BScenarioDetails.choreographyProperty(transaction, "RECEIVER_SYSTEM", "Label_Purpose"));
        metadata.setSenderCommunicationChannelMetadata(channel(transaction, "SENDER_ADAPTER"));
        metadata.setReceiverCommunicationChannelMetadata(channel(transaction, "RECEIVER_ADAPTER"));
        metadata.setSenderMigMetadata(mig(transaction, "SENDER_INTERCHANGE"));
        metadata.setReceiverMigMetadata(mig(transaction, "RECEIVER_INTERCHANGE"));
        for (MigMetadata mig : new MigMetadata[] {metadata.getSenderMigMetadata(), metadata.getReceiverMigMetadata()}) {
            if (mig != null) {
                metadata.getTpmObjectReferences().add(B2BScenarioDetails.integrationAdvisoryReference(requestContext, TpmObjectType.CLOUD_MIG, MigClient.KIND, mig.getMigVersionId()));
            }
        }
        String magVersionId = B2BScenarioDetails.choreographyProperty(transaction, "MAPPING", "MAGVersionId");
        if (magVersionId != null) {
            MagMetadata mag = new MagMetadata();
            mag.setMagVersionId(magVersionId);
            mag.setMagName(B2BScenarioDetails.choreographyProperty(transaction, "MAPPING", "Label_MAGName"));
            mag.setMagVersion(B2BScenarioDetails.choreographyProperty(transaction, "MAPPING", "Label_MAGVersion"));
            metadata.setMagMetadata(mag);
            metadata.getTpmObjectReferences().add(B2BScenarioDetails.integrationAdvisoryReference(requestContext, TpmObjectType.CLOUD_MAG, MagClient.KIND, magVersionId));
        }
        metadata.setCustomMappingIFlowUrl(B2BScenarioDetails.choreographyProperty(transaction, "MAPPING", "CUSTOM_MAPPING"));
        metadata.setPreIFlowUrl(B2BScenarioDetails.choreographyProperty(transaction, "PRE_PROCESSING", "Address"));
        metadata.setPostIFlowUrl(B2BScenarioDetails.choreographyProperty(transaction, "POST_PROCESSING", "Address"));
        return metadata;
    }

    private static CommunicationChannelTemplateMetadata channel(ObjectNode transaction, String block) {
        String id = B2BScenarioDetails.choreographyProperty(transaction, block, "CommunicationChannelTemplateId");
        if (id == null) {
            return null;
        }
        CommunicationChannelTemplateMetadata channel = new CommunicationChannelTemplateMetadata();
        channel.setId(id);
        channel.setAlias(B2BScenarioDetails.choreographyProperty(transaction, block, "CommunicationChannelTemplateAlias"));
        channel.setName(B2BScenarioDetails.choreographyProperty(transaction, block, "Label_CommunicationChannelTemplateName"));
        return channel;
    }

    private static MigMetadata mig(ObjectNode transaction, String block) {
        String versionId = B2BScenarioDetails.choreographyProperty(transaction, block, "MIGVersionId");
        if (versionId == null) {
            return null;
        }
        MigMetadata mig = new MigMetadata();
        mig.setMigVersionId(versionId);
        mig.setMigName(B2BScenarioDetails.choreographyProperty(transaction, block, "Label_MIGName"));
        mig.setMigVersion(B2BScenarioDetails.choreographyProperty(transaction, block, "Label_MIGVersion"));
        return mig;
    }
}
