/*
 * Creates and updates agent records for an organization, checking licences and permissions,
 * encrypting secrets, filling missing settings from the remote system and then telling other
 * routes about the change. On create, save runs prepareAgent (duplicate, licence and permission
 * checks, secret encryption, validation), then tryToFetchAdditionalProperties (remote lookups),
 * then insertAgent (integration type, insert, route notifications), and finally the progress event
 * and JMS factory setup. On update, update compares the incoming agent with the stored one,
 * rejects changes to fixed fields, and pushes message retrieval settings down to decentral agents.
 * It then encrypts, fetches, persists and notifies, and sends a credentials notification only when
 * credentials changed. The agent's deserialized additional data is edited in place and must be
 * serialized back into the agent before each insert or update, or those edits are not stored.
 */
package com.garravan.irt.service.agent;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.InfrastructureClient;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.exceptions.AgentGlobalConfigurationException;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.configuration.IrtOauthClientService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.testing.polling.pi.webpagescraping.AgentGlobalConfigurationService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.AgentGlobalConfiguration;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ws.client.WebServiceTransportException;

@Service
@Slf4j
@RequiredArgsConstructor
public class AgentManagementService {

    /**
     * Template with a single %s slot, filled with the exception message in
     * createAgentGlobalConfigurationException; the text is shown to the user as a warning that the
     * global staging/logging lookup failed.
     */
    public static final String BUSINESS_WARNING_AGENT_CONFIGURATION =
        "Couldn’t fetch global staging/logging configuration from agent system, see error details below. " +
            "You can ignore it and proceed agent creation/update without automatic determination of global staging/logging configuration " +
            "but that may increase amount of manual steps required to configure integration objects for testing. " +
            "As an alternative, you can define global staging/logging configuration manually as described in help article. Click on (?) button near the checkbox to learn more about it.\n" +
            "Error details: %s";

    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;
    private final AgentMapper agentMapper;
    private final LicenseService licenseService;
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final InfrastructureClient infrastructureClient;
    /**
     * Sends agents to Camel "direct:" endpoints after each insert or update, so polling,
     * scheduling and synchronization routes pick up the new settings.
     */
    private final ProducerTemplate producerTemplate;
    private final AgentModelInitializationService agentModelInitializationService;
    private final RecordingClient recordingClient;
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    private final IrtOauthClientService irtOauthClientService;
    /**
     * Holds the certificate and private key entries that update deletes when the agent asks for a
     * reset.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final AgentGlobalConfigurationService agentGlobalConfigurationService;

    /**
     * Runs in one transaction: prepareAgent, remote lookups, insert, progress event, then JMS
     * factory setup. A failing lookup throws before insertAgent, so nothing is inserted.
     */
    @Transactional
    public void save(Agent agent, String organizationId, String currentUserName) {
        log.debug("#save(Agent agent, String organizationId, String currentUserName): {}, {}, {}", agent, organizationId,
            currentUserName);

        // The returned reference must be kept, because for API_HUB agents prepareAgent replaces
        // the agent with the result of createApiHubAgent.
        agent = prepareAgent(agent, organizationId, currentUserName, false);

        // Remote lookups run after secrets are encrypted and after validation. The additional data
        // is serialized again here so any fetched timezone, host or global configuration is stored
        // by the insert.
        tryToFetchAdditionalProperties(agent);

        insertAgent(agent);

        organizationProgressNotifier.publishAgentCreatedOrganizationProgressEvent(agent);

        // JMS connection factories are only built when the agent has Event Mesh client settings.
        // Passwords are decrypted first so the provider works with plain values, the same order
        // update uses.
        if (CollectionUtils.isNotEmpty(agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings())) {
            AgentFieldsEncryptor.decryptPasswords(agent);
            jmsConnectionFactoryProvider.processAgentsAndCacheFactories(
                agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings(), agent, organizationId
            );
        }
    }

    /**
     * Transactional update of an existing agent. System id and platform must match the stored
     * agent, and the organization id always comes from the caller, not the payload.
     */
    @Transactional
    public void update(Agent agent, String organizationId, String currentUserName) {
        log.debug("#update(Agent agent, String organizationId, String currentUserName): {}, {}, {}", agent, organizationId,
            currentUserName);
        // Always false here; the licence checks receive it as their batch mode argument.
        boolean batchMode = false;
        if (Platform.API_HUB.equals(agent.getPlatform())) {
            agent = AgentModelInitializationService.createApiHubAgent(agent);
        }
        // Looked up by id and organization together, so an id belonging to another organization
        // ends as ObjectNotFoundException.
        Agent existedAgent = agentMapper.getByIdAndOrganizationId(agent.getId(), organizationId);
        if (existedAgent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agent.getSystemId()));
        }
        if (!existedAgent.getSystemId().equals(agent.getSystemId())) {
            throw new ApplicationException("There is no possibility to update the system id!");
        }
        // The role is needed whenever either flag is set on either the stored or the incoming
        // agent. Example: stored agent has confidential data true, incoming has false; a user
        // without the role still cannot clear it.
        if (!AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")
            && (existedAgent.isSecuredTestSystem() || agent.isSecuredTestSystem() || existedAgent.isHasConfidentialData()
            || agent.isHasConfidentialData())) {
            throw new ApplicationException("Current user doesn't have permissions to assign/edit parameters 'Has Confidential Data' or 'Secured Test System'");
        }

        if (!existedAgent.getPlatform().equals(agent.getPlatform())) {
            throw new ApplicationException("Platform can't be changed!");
        }

        // Git integration on the incoming agent requires a valid licence end date and room in the
        // Git agent count.
        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            licenseService.validateGitIntegrationLicenseEndDate(organizationId, batchMode);

            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
            CollectionUtils.filter(
                agents,
                currentAgent -> currentAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()
            );
            // The search reads stored agents, so this agent is already counted if its stored copy
            // had Git enabled. Example: 2 other Git agents plus this one stored with Git gives 3;
            // if this one was stored without Git, 2 found plus 1 also gives 3.
            int countOfAgentsWithGitIntegration = agents.size();
            if (!existedAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
                ++countOfAgentsWithGitIntegration;
            }
            licenseService.validateNumberOfAgentsWithGitIntegration(countOfAgentsWithGitIntegration, organizationId, batchMode);

            AgentModelInitializationService.addDefaultIgnoreFiles(agent);
        }

        // Acts only when custom IdP is switched on by this update. A new client is registered when
        // the stored client id is empty or no client exists for it any more; an existing client is
        // reused.
        if (!existedAgent.getDeserializedAdditionalData().isUseCustomIdp()
            && agent.getDeserializedAdditionalData().isUseCustomIdp()) {
            String idpApiClientId = existedAgent.getDeserializedAdditionalData().getIdpApiClientId();
            if (StringUtils.isEmpty(idpApiClientId)) {
                agentModelInitializationService.registerIdpApiClient(agent, organizationId, currentUserName);
            } else {
                IrtOauthClient irtOauthClient = irtOauthClientService.getByClientId(idpApiClientId);
                if (irtOauthClient == null) {
                    agentModelInitializationService.registerIdpApiClient(agent, organizationId, currentUserName);
                }
            }
        }

        // Set before the decentral lookup and validation so both see the caller's organization.
        agent.setOrganizationId(organizationId);

        // A non-decentral agent acts as parent: its decentral agents are given the same message
        // retrieving and downloading ways. Only children whose values differ are serialized and
        // written, so unchanged children cause no update.
        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            List<Agent> decentralAgents = agentSearchService.getDecentralAgentsForParentAgent(
                agent.getId(),
                organizationId,
                false
            );
            for (Agent decentralAgent : decentralAgents) {
                if (!Objects.equals(
                    decentralAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
                    agent.getDeserializedAdditionalData().getProMessagesRetrievingWay()
                )
                    || !Objects.equals(
                    decentralAgent.getDeserializedAdditionalData().getProMessagesDownloadingWay(),
                    agent.getDeserializedAdditionalData().getProMessagesDownloadingWay()
                )) {
                    decentralAgent.getDeserializedAdditionalData().setProMessagesRetrievingWay(
                        agent.getDeserializedAdditionalData().getProMessagesRetrievingWay()
                    );
                    decentralAgent.getDeserializedAdditionalData().setProMessagesDownloadingWay(
                        agent.getDeserializedAdditionalData().getProMessagesDownloadingWay()
                    );
                    // The mapper stores the serialized form, so the changed settings must be
                    // serialized before the write.
                    decentralAgent.serializeAdditionalData();
                    agentMapper.update(decentralAgent);
                }
            }
        }

        // Validation runs on the final field values, after the IdP client and decentral changes
        // above.
        AgentValidator.validateAgent(agent, false);

        // Encryption runs before sensitive values are taken over from the stored agent; both
        // happen before the remote lookups and serialization.
        AgentFieldsEncryptor.encryptNonStubbedPasswords(agent);
        AgentFieldsEncryptor.replaceAgentSensitiveData(agent, existedAgent);
        // Only touches PRO agents whose global configuration is entered by hand.
        normalizeGlobalIcoConfigurationIfNecessary(agent);

        tryToFetchAdditionalProperties(agent);

        // A reset deletes the stored certificate and private key entries, clears their ids, and
        // clears the SAML URL. Each delete is skipped when its id is already null.
        if (agent.isResetCertificateAndPrivateKey()) {
            String certificateEntryId = agent.getDeserializedAdditionalData().getCertificateEntryId();
            if (certificateEntryId != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(certificateEntryId), false);
                agent.getDeserializedAdditionalData().setCertificateEntryId(null);
            }
            String privateKeyEntryId = agent.getDeserializedAdditionalData().getPrivateKeyEntryId();
            if (privateKeyEntryId != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(privateKeyEntryId), false);
                agent.getDeserializedAdditionalData().setPrivateKeyEntryId(null);
            }
            agent.getDeserializedAdditionalData().setSamlUrl(null);
        }

        // Final serialization before persistence; changes to the deserialized data after this line
        // are not written by the update below.
        agent.setAdditionalData(Agent.serializeAdditionalData(agent.getDeserializedAdditionalData()));

        // Any exception from here on, including an ApplicationException from the integration type
        // update, is wrapped again with the "Error occurred while updating agent" prefix.
        try {
            // Integration type is only pushed for real PRO agents; virtual and non-PRO agents skip
            // the remote call.
            if (agent.getPlatform().equals(Platform.PRO) && !agent.isVirtual()) {
                updateIntegrationTypeOnAgentComponentIfPossible(agent);
            }

            agentMapper.update(agent);

            // agentUpdateNotifier receives a single-element list, while the other endpoints
            // receive the agent itself.
            producerTemplate.sendBody("direct:agentUpdateNotifier", Collections.singletonList(agent));
            producerTemplate.sendBody("direct:agentWsPollingUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentMonitoredMessagesPollingUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentTestCaseRunningSchedulerUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentSynchronizationSettingsUpdateNotifier", agent);

            // Both agents are decrypted so the credential comparison works on plain values. They
            // are encrypted again only when the notification is sent. The JMS step below needs
            // plain values, so it decrypts the agent again in that case.
            AgentFieldsEncryptor.decryptPasswords(agent);
            AgentFieldsEncryptor.decryptPasswords(existedAgent);

            // The comparison runs on decrypted values of both agents. When it is true, both are
            // encrypted again before the notification, so the analyzer check below then sees
            // encrypted values; otherwise it sees decrypted ones.
            boolean credentialsNotificationSent = AgentValidator.isNeedToSendAgentCredentialsUpdateNotification(agent, existedAgent);
            if (credentialsNotificationSent) {
                AgentFieldsEncryptor.encryptPasswords(agent);
                AgentFieldsEncryptor.encryptPasswords(existedAgent);
                producerTemplate.sendBody("direct:agentCredentialsUpdateNotifier", agent);
            }

            if (AgentValidator.isNeedToSendIntegrationObjectAnalyzerNotification(agent, existedAgent)) {
                producerTemplate.sendBody("direct:integrationObjectsAnalyzerNotifier", agent);
            }

            if (CollectionUtils.isNotEmpty(agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings())) {
                // Decrypts again only when the credentials step re-encrypted the agent; otherwise
                // the agent is still decrypted from the step above.
                if (credentialsNotificationSent) {
                    AgentFieldsEncryptor.decryptPasswords(agent);
                }
                jmsConnectionFactoryProvider.processAgentsAndCacheFactories(
                    agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings(), agent, organizationId
                );
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while updating agent: " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks, encrypts, validates and serializes a new agent without storing it, and returns the
     * agent to insert. For API_HUB the returned object is a new one built by createApiHubAgent.
     * Throws ApplicationException on a duplicate system id or a missing role.
     */
    public Agent prepareAgent(Agent agent, String organizationId, String currentUserName, boolean delayedInitialization) {
        boolean batchMode = false;
        // One cipher instance encrypts every secret handled in this method.
        GarravanCipher garravanCipher = GarravanCipher.create();
        if (Platform.API_HUB.equals(agent.getPlatform())) {
            agent = AgentModelInitializationService.createApiHubAgent(agent);
        }
        // System ids are unique per organization; any stored match stops creation.
        Agent existedAgent = agentMapper.getBySystemIdAndOrganizationId(agent.getSystemId(), organizationId);
        if (existedAgent != null) {
            throw new ApplicationException(String.format("Agent System %s already exists.", agent.getSystemId()));
        }

        // The new agent is not stored yet, so the check uses count plus one. Example: 4 licensed
        // agents already exist, so 5 is validated.
        int countOfExistentLicensedAgents = agentMapper.getCountOfLicensedAgentsByOrganizationId(organizationId);
        licenseService.validateNumberOfAgents(countOfExistentLicensedAgents + 1, organizationId, batchMode);

        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            licenseService.validateGitIntegrationLicenseEndDate(organizationId, batchMode);

            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
            CollectionUtils.filter(
                agents,
                currentAgent -> currentAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()
            );
            // Plus one for the new Git-enabled agent, which the search of stored agents cannot
            // find.
            licenseService.validateNumberOfAgentsWithGitIntegration(agents.size() + 1, organizationId, batchMode);

            AgentModelInitializationService.addDefaultIgnoreFiles(agent);
        }

        // Unlike update, a new agent with custom IdP always registers a client, as there is no
        // stored client id to reuse.
        if (agent.getDeserializedAdditionalData().isUseCustomIdp()) {
            agentModelInitializationService.registerIdpApiClient(agent, organizationId, currentUserName);
        }

        // Blank secrets are left as they are; only non-blank values are replaced by their
        // encrypted form.
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getGitPassword())) {
            String gitPassword = agent.getDeserializedAdditionalData().getGitPassword();
            agent.getDeserializedAdditionalData().setGitPassword(garravanCipher.encrypt(gitPassword));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            String clientSecret = agent.getDeserializedAdditionalData().getClientSecret();
            agent.getDeserializedAdditionalData().setClientSecret(garravanCipher.encrypt(clientSecret));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            String publicApiClientSecret = agent.getDeserializedAdditionalData().getPublicApiClientSecret();
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(garravanCipher.encrypt(publicApiClientSecret));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            String idpApiClientSecret = agent.getDeserializedAdditionalData().getIdpApiClientSecret();
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(garravanCipher.encrypt(idpApiClientSecret));
        }

        // Every Event Mesh client secret is encrypted with no blank check, unlike the secrets
        // above.
        for (Agent.EventMeshMessageClientSettings eventMeshMessageClientSettings : agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings()) {
            eventMeshMessageClientSettings.setClientSecret(garravanCipher.encrypt(eventMeshMessageClientSettings.getClientSecret()));
        }

        // Creation is allowed when neither flag is set, or when the user holds the role; otherwise
        // it falls through to the exception at the end.
        if ((!agent.isHasConfidentialData() && !agent.isSecuredTestSystem())
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            agent.setOrganizationId(organizationId);

            // delayedInitialization is passed through to validation; save always passes false.
            AgentValidator.validateAgent(agent, delayedInitialization);

            AgentFieldsEncryptor.encryptOrNullifyAgentCredentials(agent);
            normalizeGlobalIcoConfigurationIfNecessary(agent);

            // Serialized last so the stored additional data holds the encrypted secrets and
            // normalized configuration.
            agent.serializeAdditionalData();

            return agent;
        }
        throw new ApplicationException("Current user doesn't have permissions to assign/edit parameters 'Has Confidential Data' or 'Secured Test System'!");
    }

    /**
     * Stores a prepared agent and notifies the same five routes as update. Every exception is
     * wrapped with the "Error occurred while saving agent" prefix. It has no transaction of its
     * own; save provides one.
     */
    public void insertAgent(Agent agent) {
        try {
            if (agent.getPlatform().equals(Platform.PRO) && !agent.isVirtual()) {
                updateIntegrationTypeOnAgentComponentIfPossible(agent);
            }

            agentMapper.insert(agent);

            producerTemplate.sendBody("direct:agentUpdateNotifier", Collections.singletonList(agent));
            producerTemplate.sendBody("direct:agentWsPollingUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentMonitoredMessagesPollingUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentTestCaseRunningSchedulerUpdateNotifier", agent);
            producerTemplate.sendBody("direct:agentSynchronizationSettingsUpdateNotifier", agent);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while saving agent: " + ex.getMessage(), ex);
        }
    }

    /**
     * For PRO agents without a timezone of their own, the timezone is fetched from the agent
     * system. A fetch failure stops the whole save or update with a message asking for a manual
     * timezone.
     */
    private void tryToFetchTimezoneIfNecessary(Agent agent) {
        if (Platform.PRO.equals(agent.getPlatform())
            && StringUtils.isEmpty(agent.getDeserializedAdditionalData().getTimezoneWithoutUsingDefaultTimezone())) {
            try {
                agent.getDeserializedAdditionalData().setTimezone(adapterMessageMonitorClient.fetchTimezone(agent));
            } catch (Exception ex) {
                throw new ApplicationException(
                    "Can't fetch timezone from the server. You can define a valid timezone manually",
                    ex
                );
            }
        }
    }

    /**
     * The AGENT_COMPONENT retrieving way sets JMS or WS_POLLING, depending on the JMS flag. Any
     * other way sets NONE, and every failure there is only logged at debug level.
     */
    private void updateIntegrationTypeOnAgentComponentIfPossible(Agent agent) {
        switch (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay()) {
            case AGENT_COMPONENT:
                try {
                    recordingClient.updateIntegrationType(
                        IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                        webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                        agent.getDeserializedAdditionalData().isJmsIntegrationEnabled()
                            ? IntegrationType.JMS
                            : IntegrationType.WS_POLLING
                    );
                } catch (WebServiceTransportException ex) {
                    // Only transport errors whose message contains "404" fail the operation; other
                    // transport errors are passed over, and non-transport exceptions propagate.
                    if (ex.getMessage().contains("404")) {
                        throw new ApplicationException(
                            "Couldn't access Agent component WS for agent "
                                + agent.getSystemId()
                                + ". Possible reason - Agent component is not available. "
                                + "Cause: " + ex.getMessage(),
                            ex
                        );
                    }
                }
                break;
            default:
                try {
                    recordingClient.updateIntegrationType(
                        IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                        webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                        IntegrationType.NONE
                    );
                } catch (Exception ex) {
                    log.debug(
                        "Couldn't set integration type NONE for agent {}. "
                            + "Possible reason - agent component is not available. Cause: {}",
                        agent.getSystemId(),
                        ex.getMessage()
                    );
                }
        }
    }

    /**
     * For CPI agents with no message processing host, the IFLMap host is fetched through a request
     * context built from the agent. A failure stops the operation with a message asking for manual
     * entry.
     */
    private void tryToFetchMessageProcessingHostIfNecessary(Agent agent) {
        if (Platform.CPI.equals(agent.getPlatform())
            && StringUtils.isEmpty(agent.getDeserializedAdditionalData().getMessageProcessingHost())) {
            try {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
                String iflMapHost = infrastructureClient.fetchIflMapHost(requestContext);
                agent.getDeserializedAdditionalData().setMessageProcessingHost(iflMapHost);
            } catch (Exception ex) {
                throw new ApplicationException(
                    "Can't fetch IFLMap Host from the CPI system. You can define it manually",
                    ex
                );
            }
        }
    }

    /**
     * Runs only for PRO agents with automatic search enabled. It replaces both staging and logging
     * configuration with the fetched values, and any failure becomes an
     * AgentGlobalConfigurationException carrying the warning text.
     */
    private void tryToFetchIcoStagingAndLoggingOptionsIfNecessary(Agent agent) {
        if (Platform.PRO.equals(agent.getPlatform())
            && agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            try {
                AgentGlobalConfiguration agentGlobalConfiguration = agentGlobalConfigurationService.fetchAgentGlobalConfiguration(agent);
                agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(
                    agentGlobalConfiguration.getGlobalIcoStagingConfiguration()
                );
                agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(
                    agentGlobalConfiguration.getGlobalIcoLoggingConfiguration()
                );
            } catch (Exception ex) {
                throw createAgentGlobalConfigurationException(ex);
            }
        }
    }

    /**
     * ExceptionUtils.getMessage gives "ShortClassName: message" for the outer exception. The root
     * cause text is appended only when it differs. Example: an exception with no cause has itself
     * as root, so both strings match and no suffix is added.
     */
    private AgentGlobalConfigurationException createAgentGlobalConfigurationException(Exception ex) {
        String errorMessage = ExceptionUtils.getMessage(ex);
        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(ex);
        StringBuilder detailedErrorMessageBuilder = new StringBuilder(
            String.format(BUSINESS_WARNING_AGENT_CONFIGURATION, errorMessage)
        );
        if (!errorMessage.equals(rootCauseMessage)) {
            detailedErrorMessageBuilder.append(". Root cause: ").append(rootCauseMessage);
        }
        String detailedErrorMessage = detailedErrorMessageBuilder.toString();
        return new AgentGlobalConfigurationException(detailedErrorMessage, ex);
    }

    /**
     * Lookups run in order: timezone, host, global configuration. The first failure stops the
     * later ones, and serialization at the end makes any fetched values part of the stored data.
     */
    private void tryToFetchAdditionalProperties(Agent agent) {
        tryToFetchTimezoneIfNecessary(agent);
        tryToFetchMessageProcessingHostIfNecessary(agent);
        tryToFetchIcoStagingAndLoggingOptionsIfNecessary(agent);
        agent.serializeAdditionalData();
    }

    /**
     * When automatic search is off, the hand-entered staging and logging values go through
     * AgentGlobalConfiguration.normalize and are written back. When it is on, this is skipped
     * because the values come from the remote lookup.
     */
    private void normalizeGlobalIcoConfigurationIfNecessary(Agent agent) {
        if (Platform.PRO.equals(agent.getPlatform())
            && !agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            AgentGlobalConfiguration agentGlobalConfiguration = new AgentGlobalConfiguration(
                agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(),
                agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration()
            );
            agentGlobalConfiguration.normalize();
            agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(
                agentGlobalConfiguration.getGlobalIcoStagingConfiguration()
            );
            agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(
                agentGlobalConfiguration.getGlobalIcoLoggingConfiguration()
            );
        }
    }

}
