/*
 * Registers the cloud TPM API clients as Spring beans so other components can inject them. Each of
 * the fourteen factory methods receives the HttpClientsFactory chosen by the
 * "httpClientsFactoryForCloudIntegration" qualifier and builds its client from it. The B2B
 * scenario client is the only one that also depends on another client, the agreement client.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTasksClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.BusinessDocumentsClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.client.IntegrationAdvisoryTransportClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.OrphanedInterchangesClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CloudTpmConfig {

    /**
     * The qualifier picks the factory by bean name, so the choice stays fixed even when more than
     * one HttpClientsFactory bean exists.
     */
    @Bean
    public CompanyProfileClient companyProfileClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CompanyProfileClient(httpClientsFactory);
    }

    @Bean
    public TradingPartnerClient tradingPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new TradingPartnerClient(httpClientsFactory);
    }

    @Bean
    public CommunicationPartnerPartnerClient communicationPartnerPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CommunicationPartnerPartnerClient(httpClientsFactory);
    }

    @Bean
    public AgreementTasksClient agreementTasksClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementTasksClient(httpClientsFactory);
    }

    @Bean
    public AgreementClient agreementClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementClient(httpClientsFactory);
    }

    @Bean
    public AgreementTemplateClient agreementTemplateClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementTemplateClient(httpClientsFactory);
    }

    @Bean
    public MigClient migClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MigClient(httpClientsFactory);
    }

    @Bean
    public MagClient magClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MagClient(httpClientsFactory);
    }

    @Bean
    public B2BScenarioClient b2BScenarioClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        // Spring intercepts this call and returns the existing agreementClient singleton instead
        // of building a second instance, so the scenario client shares the same agreement client
        // as every other consumer.
        return new B2BScenarioClient(httpClientsFactory, agreementClient(httpClientsFactory));
    }

    @Bean
    public BusinessDocumentsClient businessDocumentsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new BusinessDocumentsClient(httpClientsFactory);
    }

    @Bean
    public OrphanedInterchangesClient orphanedInterchangesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new OrphanedInterchangesClient(httpClientsFactory);
    }

    @Bean
    public CrossActionsClient crossActionsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CrossActionsClient(httpClientsFactory);
    }

    @Bean
    public TpmInfrastructureClient tpmInfrastructureClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new TpmInfrastructureClient(httpClientsFactory);
    }

    @Bean
    public IntegrationAdvisoryTransportClient integrationAdvisoryTransportClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new IntegrationAdvisoryTransportClient(httpClientsFactory);
    }
}
