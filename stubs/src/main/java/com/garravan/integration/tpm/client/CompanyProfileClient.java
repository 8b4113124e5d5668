// Stands in for CompanyProfileClient of the maker's Trading Partner Management client library; the company profile is <system folder>/tpm/Company/<id>.json (TPM's company id is myCompany), its subsidiaries tpm/Subsidiary/<id>.json.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

public class CompanyProfileClient extends AbstractBusinessEntityClient {

    public CompanyProfileClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return metadata(requestContext, COMPANY, null);
    }

    public List<TpmBusinessEntity> getSubsidiaries(RequestContext requestContext, String companyId) {
        return metadata(requestContext, SUBSIDIARY, companyId);
    }

    // A tenant has one company profile; null when it has none yet.
    public AggregatedTpmObject getAggregatedCompany(RequestContext requestContext) {
        return readAll(requestContext, COMPANY.folder()).stream()
            .findFirst()
            .map(company -> aggregate(requestContext, COMPANY, null, text(company, ID)))
            .orElse(null);
    }

    public AggregatedTpmObject getAggregatedSubsidiary(RequestContext requestContext, String companyId, String subsidiaryId) {
        return aggregate(requestContext, SUBSIDIARY, companyId, subsidiaryId);
    }

    public TpmObjectDetails createSubsidiary(RequestContext requestContext, String companyId, CreateBusinessEntityRequest request) {
        require(requestContext, COMPANY.folder(), companyId);
        return createEntity(requestContext, SUBSIDIARY, companyId, request);
    }

    public System createCompanySystem(RequestContext requestContext, String companyId, CreateSystemRequest request) {
        return createSystemOf(requestContext, COMPANY, null, companyId, request);
    }

    public System createSubsidiarySystem(RequestContext requestContext, String companyId, String subsidiaryId, CreateSystemRequest request) {
        return createSystemOf(requestContext, SUBSIDIARY, companyId, subsidiaryId, request);
    }

    public Identifier createCompanyIdentifier(RequestContext requestContext, String companyId, CreateIdentifierRequest request) {
        return createIdentifierOf(requestContext, COMPANY, null, companyId, request);
    }

    public Identifier createSubsidiaryIdentifier(RequestContext requestContext, String companyId, String subsidiaryId, CreateIdentifierRequest request) {
        return createIdentifierOf(requestContext, SUBSIDIARY, companyId, subsidiaryId, request);
    }

    public Channel createCompanyCommunication(RequestContext requestContext, String companyId, String systemId, CreateCommunicationRequest request) {
        return createChannelOf(requestContext, COMPANY, null, companyId, systemId, request);
    }

    public Channel createSubsidiaryCommunication(
        RequestContext requestContext,
        String companyId,
        String subsidiaryId,
        String systemId,
        CreateCommunicationRequest request
    ) {
        return createChannelOf(requestContext, SUBSIDIARY, companyId, subsidiaryId, systemId, request);
    }

    public void createCompanyAs2InboundDecryptionConfiguration(
        RequestContext requestContext,
        String companyId,
        CreateAs2InboundDecryptionConfigurationRequest request
    ) {
        createConfigurationOf(requestContext, COMPANY, null, companyId, AS2_INBOUND_DECRYPTION_CONFIGURATION, request);
    }

    public void createSubsidiaryAs2InboundDecryptionConfiguration(
        RequestContext requestContext,
        String companyId,
        String subsidiaryId,
        CreateAs2InboundDecryptionConfigurationRequest request
    ) {
        createConfigurationOf(requestContext, SUBSIDIARY, companyId, subsidiaryId, AS2_INBOUND_DECRYPTION_CONFIGURATION, request);
    }

    public List<System> getCompanySystems(RequestContext requestContext, String companyId) {
        return systemsOf(requestContext, COMPANY, null, companyId);
    }

    public List<Channel> getCompanyChannels(RequestContext requestContext, String companyId, String systemId) {
        return channelsOf(requestContext, COMPANY, null, companyId, systemId);
    }

    public List<Identifier> getCompanyIdentifiers(RequestContext requestContext, String companyId) {
        return identifiersOf(requestContext, COMPANY, null, companyId);
    }

    public List<System> getSubsidiarySystems(RequestContext requestContext, String companyId, String subsidiaryId) {
        return systemsOf(requestContext, SUBSIDIARY, companyId, subsidiaryId);
    }

    public List<Channel> getSubsidiaryChannels(RequestContext requestContext, String companyId, String subsidiaryId, String systemId) {
        return channelsOf(requestContext, SUBSIDIARY, companyId, subsidiaryId, systemId);
    }

    public List<Identifier> getSubsidiaryIdentifiers(RequestContext requestContext, String companyId, String subsidiaryId) {
        return identifiersOf(requestContext, SUBSIDIARY, companyId, subsidiaryId);
    }
}
