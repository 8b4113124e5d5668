// Stands in for TradingPartnerClient of the maker's Trading Partner Management client library; trading partners are <system folder>/tpm/TradingPartner/<id>.json.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

public class TradingPartnerClient extends AbstractBusinessEntityClient {

    public TradingPartnerClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return metadata(requestContext, TRADING_PARTNER, null);
    }

    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerProfileId) {
        return aggregate(requestContext, TRADING_PARTNER, null, partnerProfileId);
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return createEntity(requestContext, TRADING_PARTNER, null, request);
    }

    public void deletePartnerProfile(RequestContext requestContext, String partnerProfileId) {
        deleteEntity(requestContext, TRADING_PARTNER, partnerProfileId);
    }

    public System createSystem(RequestContext requestContext, String partnerProfileId, CreateSystemRequest request) {
        return createSystemOf(requestContext, TRADING_PARTNER, null, partnerProfileId, request);
    }

    public Identifier createIdentifier(RequestContext requestContext, String partnerProfileId, CreateIdentifierRequest request) {
        return createIdentifierOf(requestContext, TRADING_PARTNER, null, partnerProfileId, request);
    }

    public Channel createCommunication(RequestContext requestContext, String partnerProfileId, String systemId, CreateCommunicationRequest request) {
        return createChannelOf(requestContext, TRADING_PARTNER, null, partnerProfileId, systemId, request);
    }

    public void createSignatureVerificationConfiguration(
        RequestContext requestContext,
        String partnerProfileId,
        CreateSignatureVerificationConfigurationRequest request
    ) {
        createConfigurationOf(requestContext, TRADING_PARTNER, null, partnerProfileId, SIGNATURE_VERIFICATION_CONFIGURATION, request);
    }

    public List<System> getPartnerProfileSystems(RequestContext requestContext, String partnerProfileId) {
        return systemsOf(requestContext, TRADING_PARTNER, null, partnerProfileId);
    }

    public List<Channel> getPartnerProfileChannels(RequestContext requestContext, String partnerProfileId, String systemId) {
        return channelsOf(requestContext, TRADING_PARTNER, null, partnerProfileId, systemId);
    }

    public List<Identifier> getPartnerProfileIdentifiers(RequestContext requestContext, String partnerProfileId) {
        return identifiersOf(requestContext, TRADING_PARTNER, null, partnerProfileId);
    }
}
