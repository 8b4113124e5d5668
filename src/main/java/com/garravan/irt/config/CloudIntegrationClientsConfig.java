/*
 * Registers Spring singleton beans for the Cloud Integration and API Management clients and an
 * HttpMessageSender. Each is built around the HttpClientsFactory qualified as
 * "httpClientsFactoryForCloudIntegration", so all of them share that one factory instance. A
 * DiffHelper needs no arguments. The methods only construct objects and hold no state of their
 * own. None is marked lazy, so every client is created when the context starts.
 */
package com.garravan.irt.config;

import com.garravan.diff.core.DiffHelper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.InfrastructureClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.client.SecurityContentClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Cloud Integration and API Management clients, built like the TPM clients of CloudTpmConfig on
 * the shared "httpClientsFactoryForCloudIntegration" factory; each takes the system to call from the
 * RequestContext of each call, so one singleton serves every agent.
 */
@Configuration
public class CloudIntegrationClientsConfig {

    /**
     * The qualifier picks the factory by bean name, which still works when other
     * HttpClientsFactory beans exist. If no bean carries that name, the context fails to start.
     */
    @Bean
    public ApiProxyObjectClient apiProxyObjectClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        // Spring names this bean apiProxyObjectClient after the method, and a @Qualifier elsewhere
        // would have to use that name.
        return new ApiProxyObjectClient(httpClientsFactory);
    }

    @Bean
    public ArtifactResourcesClient artifactResourcesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new ArtifactResourcesClient(httpClientsFactory);
    }

    @Bean
    public CpiFunctionLibrariesClient cpiFunctionLibrariesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiFunctionLibrariesClient(httpClientsFactory);
    }

    @Bean
    public CpiImportedArchivesClient cpiImportedArchivesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiImportedArchivesClient(httpClientsFactory);
    }

    @Bean
    public CpiIntegrationDocumentClient cpiIntegrationDocumentClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiIntegrationDocumentClient(httpClientsFactory);
    }

    /**
     * As a default singleton, this one instance is injected wherever a CpiIntegrationFlowClient is
     * needed, so it may be used from several threads at once.
     */
    @Bean
    public CpiIntegrationFlowClient cpiIntegrationFlowClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiIntegrationFlowClient(httpClientsFactory);
    }

    @Bean
    public CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiIntegrationFlowExternalConfigurationsClient(httpClientsFactory);
    }

    @Bean
    public CpiMessageMappingClient cpiMessageMappingClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiMessageMappingClient(httpClientsFactory);
    }

    @Bean
    public CpiRuntimeArtifactClient cpiRuntimeArtifactClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiRuntimeArtifactClient(httpClientsFactory);
    }

    @Bean
    public CpiScriptCollectionClient cpiScriptCollectionClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiScriptCollectionClient(httpClientsFactory);
    }

    @Bean
    public CpiValueMappingClient cpiValueMappingClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CpiValueMappingClient(httpClientsFactory);
    }

    /**
     * A second bean of any client type declared here would make injection by type ambiguous, so
     * each type appears only once.
     */
    @Bean
    public CustomTagsConfigurationClient customTagsConfigurationClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CustomTagsConfigurationClient(httpClientsFactory);
    }

    @Bean
    public DataStoreEntriesClient dataStoreEntriesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new DataStoreEntriesClient(httpClientsFactory);
    }

    @Bean
    public InfrastructureClient infrastructureClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new InfrastructureClient(httpClientsFactory);
    }

    /**
     * IntegrationContentClient and IntegrationContentWebApiClient are separate types and separate
     * beans, though both take the same factory.
     */
    @Bean
    public IntegrationContentClient integrationContentClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new IntegrationContentClient(httpClientsFactory);
    }

    @Bean
    public IntegrationContentWebApiClient integrationContentWebApiClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new IntegrationContentWebApiClient(httpClientsFactory);
    }

    @Bean
    public IntegrationPackageClient integrationPackageClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new IntegrationPackageClient(httpClientsFactory);
    }

    @Bean
    public IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new IntegrationPackageCustomTagsClient(httpClientsFactory);
    }

    /**
     * KeyMapEntriesClient comes from the API Management client package, like ApiProxyObjectClient,
     * yet it is built on the same factory as the Cloud Integration clients.
     */
    @Bean
    public KeyMapEntriesClient keyMapEntriesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new KeyMapEntriesClient(httpClientsFactory);
    }

    @Bean
    public MessageProcessingLogClient messageProcessingLogClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MessageProcessingLogClient(httpClientsFactory);
    }

    @Bean
    public OperationsClient operationsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new OperationsClient(httpClientsFactory);
    }

    @Bean
    public PartnerDirectoryClient partnerDirectoryClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new PartnerDirectoryClient(httpClientsFactory);
    }

    @Bean
    public SecurityContentClient securityContentClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new SecurityContentClient(httpClientsFactory);
    }

    /**
     * HttpMessageSender comes from the common client package rather than a product-specific one,
     * and it is wired on the same factory.
     */
    @Bean
    public HttpMessageSender httpMessageSender(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new HttpMessageSender(httpClientsFactory);
    }

    /**
     * DiffHelper is the only bean here that does not use the factory. It is created with its
     * no-argument constructor.
     */
    @Bean
    public DiffHelper diffHelper() {
        return new DiffHelper();
    }
}
