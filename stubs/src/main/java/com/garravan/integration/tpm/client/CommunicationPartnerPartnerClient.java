// Stands in for CommunicationPartnerPartnerClient of the maker's Trading Partner Management client library; communication partners are <system folder>/tpm/Communication_Partner/<id>.json.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

public class CommunicationPartnerPartnerClient extends AbstractBusinessEntityClient {

    public CommunicationPartnerPartnerClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return metadata(requestContext, COMMUNICATION_PARTNER, null);
    }

    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerProfileId) {
        return aggregate(requestContext, COMMUNICATION_PARTNER, null, partnerProfileId);
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return createEntity(requestContext, COMMUNICATION_PARTNER, null, request);
    }

    public void deletePartnerProfile(RequestContext requestContext, String partnerProfileId) {
        deleteEntity(requestContext, COMMUNICATION_PARTNER, partnerProfileId);
    }

    public System createSystem(RequestContext requestContext, String partnerProfileId, CreateSystemRequest request) {
        return createSystemOf(requestContext, COMMUNICATION_PARTNER, null, partnerProfileId, request);
    }

    public Channel createCommunication(RequestContext requestContext, String partnerProfileId, String systemId, CreateCommunicationRequest request) {
        return createChannelOf(requestContext, COMMUNICATION_PARTNER, null, partnerProfileId, systemId, request);
    }

    public void createSignatureVerificationConfiguration(
        RequestContext requestContext,
        String partnerProfileId,
        CreateSignatureVerificationConfigurationRequest request
    ) {
        createConfigurationOf(requestContext, COMMUNICATION_PARTNER, null, partnerProfileId, SIGNATURE_VERIFICATION_CONFIGURATION, request);
    }
}
