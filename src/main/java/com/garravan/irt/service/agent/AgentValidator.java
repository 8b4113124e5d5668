/*
 * Checks an Agent's settings before they are stored and compares a new Agent with its stored
 * version to decide whether follow-up notifications are needed. validateAgent runs the common
 * checks first, then a switch on the platform for platform-specific rules, then rules that apply
 * to every platform (dual stack recording and trace-mode timeout). The first broken rule stops
 * validation with IllegalArgumentException (Spring Assert) or ApplicationException. The CPI and
 * API_MANAGEMENT branches share validateGitIntegrationProperties. All methods are static, read the
 * agents only through getters and keep no state of their own.
 */
package com.garravan.irt.service.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class AgentValidator {

    /**
     * Throws on the first broken rule and returns normally only if all pass. getPlatform() must be
     * non-null because equals is called on it. When delayedInitialization is true, the
     * username/password checks and the Cloud Foundry credential checks are skipped, so an agent
     * can be saved before those secrets are known.
     */
    public static void validateAgent(Agent agent, boolean delayedInitialization) {
        Assert.isTrue(StringUtils.isNotBlank(agent.getSystemId()), "SystemID must be not empty");
        // The blank check above must run first: it guarantees getSystemId() is non-null before
        // length() and matches() are called on it.
        Assert.isTrue(agent.getSystemId().length() <= 100, "100 characters is a max length for SystemID");
        // PRO system IDs have the stricter pattern without '_'. For example, "ERP_100" is rejected
        // here for PRO but is accepted by the other branch.
        if (agent.getPlatform().equals(Platform.PRO)) {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-]+$"), "'System ID' must contain only characters, digits and '-' symbol");
        } else {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-_]+$"), "'System ID' must contain only characters, digits, '-' and '_' symbols");
        }
        // Credentials are checked only when the agent says they are required and initialization is
        // not delayed. Each blank check comes before its length check so that length() is never
        // called on null.
        if (agent.usernameAndPasswordMustBeProvided() && !delayedInitialization) {
            Assert.isTrue(StringUtils.isNotBlank(agent.getUsername()), "Username must be not empty");
            Assert.isTrue(agent.getUsername().length() <= 200, "200 characters is a max length for Username");
            Assert.isTrue(StringUtils.isNotBlank(agent.getPassword()), "Password must be not empty!");
            Assert.isTrue(agent.getPassword().length() <= 100, "100 characters is a max length for Password");
        }
        Assert.isTrue(StringUtils.isNotBlank(agent.getHost()), "Host must be not empty");
        Assert.isTrue(agent.getHost().length() <= 300, "300 characters is a max length for Host");
        Assert.isTrue(!agent.getHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid host");
        Assert.isTrue(!agent.getHost().startsWith("http://") && !agent.getHost().startsWith("https://"),
                "Host shouldn't start with 'http://' or 'https://'");
        Assert.isTrue(agent.getProtocol() != null, "Protocol must be not empty");
        // Deserialized once here and reused by the checks below. The later
        // getDeserializedAdditionalData() calls read the same settings.
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        Assert.notNull(deserializedAdditionalData, "Additional data must be not empty");

        // Platforms without a case here get only the common checks above and the cross-platform
        // checks after the switch.
        switch (agent.getPlatform()) {
            case PRO: {
                // The timezone is optional and is validated only when non-empty. ZoneId.of throws
                // DateTimeException for an unknown ID, and this is rethrown as
                // IllegalArgumentException so callers see the same exception type that Assert
                // uses. "Europe/Berlin" passes; "Mars/Base" fails.
                String agentTimezoneId = deserializedAdditionalData.getTimezoneWithoutUsingDefaultTimezone();
                if (StringUtils.isNotEmpty(agentTimezoneId)) {
                    try {
                        ZoneId.of(agentTimezoneId);
                    } catch (DateTimeException ex) {
                        throw new IllegalArgumentException(String.format("%s is not a valid timezone", agentTimezoneId));
                    }
                }
                // The P4 (JMS) host is optional: a blank value passes, and any other value must be
                // at most 300 characters.
                Assert.isTrue(StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || deserializedAdditionalData.getJmsHost().length() <= 300,
                        "300 characters is a max length for P4 host");
                // Each half short-circuits on a blank host, so startsWith is never called on null.
                Assert.isTrue((StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("http://"))
                                && (StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("https://")),
                        "P4 host shouldn't start with 'http://' or 'https://'");
                // The port is required even when the P4 host is blank.
                Assert.isTrue(deserializedAdditionalData.getJmsPort() != null, "P4 port must be not empty");
                // Written as "A or not B", this means a secured test system requires
                // AGENT_COMPONENT. A non-secured system passes whatever the retrieving way is.
                Assert.isTrue(ProMessagesRetrievingWay.AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay()) || !agent.isSecuredTestSystem(),
                        "System can marked as secured only if 'Messages retrieving way' is AGENT_COMPONENT");
                // A secured test system must not also be flagged as a production system.
                // Non-secured systems pass regardless.
                Assert.isTrue(!agent.isSecuredTestSystem() || !deserializedAdditionalData.isProductionSystem(),
                        "Production system can't be marked as secured test system");
                // If the retrieving way is AGENT_COMPONENT, the per-scenario option must be off.
                // Any other way allows either value.
                Assert.isTrue(!ProMessagesRetrievingWay.AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay())
                                || !agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(),
                        "'Use the most appropriate messages retrieving way by default per scenario' option can't be used if 'Messages retrieving way' is AGENT_COMPONENT");

                // A Decentral Adapter Engine system must have every one of these features switched
                // off. The first one still enabled fails with its own message.
                if(deserializedAdditionalData.isDecentralAdapterEngine()){
                    Assert.isTrue(!agent.isVirtual(), "System can't be marked as virtual because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isHasConfidentialData(), "System can't have confidential data because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isSecuredTestSystem(), "System can't be marked as secured test system because it is Decentral Adapter Engine system");
                    Assert.isTrue(StringUtils.isEmpty(deserializedAdditionalData.getDefaultSplitterScenarioId()), "Default splitter can't be set because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isProdWsPollingEnabled(), "Messages polling is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled(), "Automatic synchronization is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isEnableDualStackRecording(), "Dual stack recording is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isSynchronizeUsedSapRepositoryObjectsOnDemand(), "'Synchronize used sap repository objects on demand' must be false because it is Decentral Adapter Engine system");
                }

                // When partial running is on, its settings object is read without a null check, so
                // it must be present. A max number of 0 or null fails, 1 passes, and the cron
                // expression must be non-empty.
                if (deserializedAdditionalData.isUsePartialTestCaseRunning()) {
                    Agent.PartialTestCaseRunningSettings partialTestCaseRunningSettings = deserializedAdditionalData.getPartialTestCaseRunningSettings();
                    Assert.isTrue(partialTestCaseRunningSettings.getMaxNumberInOneInterval() != null
                                    && partialTestCaseRunningSettings.getMaxNumberInOneInterval() > 0,
                            "Max number of messages in one interval must be greater than zero");
                    Assert.isTrue(StringUtils.isNotEmpty(partialTestCaseRunningSettings.getCronExpression()),
                            "Cron expression for sending messages must be not empty");
                }
                break;
            }
            case CPI: {
                // The IFLMap host is optional. The length, placeholder and scheme rules apply only
                // when it is non-empty, mirroring the main host rules above.
                if (StringUtils.isNotEmpty(deserializedAdditionalData.getMessageProcessingHost())) {
                    Assert.isTrue(deserializedAdditionalData.getMessageProcessingHost().length() <= 300, "300 characters is a max length for IFLMap host");
                    Assert.isTrue(!deserializedAdditionalData.getMessageProcessingHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid IFLMap host");
                    Assert.isTrue(!deserializedAdditionalData.getMessageProcessingHost().startsWith("http://") && !deserializedAdditionalData.getMessageProcessingHost().startsWith("https://"),
                            "IFLMap host shouldn't start with 'http://' or 'https://'");
                }
                // Git settings are checked for CPI whatever the cloud platform type or
                // initialization mode.
                validateGitIntegrationProperties(deserializedAdditionalData);
                // Only Cloud Foundry agents need client credentials, and they are skipped during
                // delayed initialization just like the username/password.
                if (Agent.CloudPlatformType.CLOUD_FOUNDRY.equals(deserializedAdditionalData.getCloudPlatformType()) && !delayedInitialization) {
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientId()), "IFlow Client Id must not be empty");
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientSecret()), "IFlow Client Secret must not be empty");
                    // An OAuth token URL is needed if OAuth is used either for testing or as the
                    // public API authentication type.
                    if (agent.getDeserializedAdditionalData().isDoUseOAuthForTesting() || AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getOauthUrl()), "OAuth token url must not be empty");
                    }
                    // Written as "not A or not B": BASIC public API authentication and SAP
                    // Identity Service mode cannot both be set. Any other combination passes.
                    Assert.isTrue(!(AuthenticationType.BASIC.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) || !agent.getDeserializedAdditionalData().isSapIdentityService(),
                            "Basic authentication for public API is not supported when using SAP Identity Service mode for Web API due to credential conflicts. Please use OAuth for public API instead.");
                    // OAuth public API access needs its own client ID and secret, separate from
                    // the IFlow client credentials checked above.
                    if (AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientId()), "IFlow Public Api Client Id must not be empty");
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientSecret()), "IFlow Public Api Client Secret must not be empty");
                    }
                    if (agent.getDeserializedAdditionalData().isUseCustomIdp()) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getSsoUrl()), "SSO Url must not be empty");
                    }
                    if (agent.getDeserializedAdditionalData().isUseSapPassport()) {
                        Assert.isTrue(StringUtils.isNotBlank(agent.getSapPassportCertificateId()), "SAP Passport Certificate Id must not be empty");
                    }
                }
                // The rule applies only when all three hold: an Integration Suite agent, B2B
                // enabled, and purpose DEV. In that case the create/manage functions flag must be
                // on.
                if (agent.getDeserializedAdditionalData().isIntegrationSuite() && agent.getDeserializedAdditionalData().isEnableB2b()
                        && Agent.B2BPurpose.DEV.equals(agent.getDeserializedAdditionalData().getB2bPurpose())) {
                    Assert.isTrue(agent.getDeserializedAdditionalData().isEnableB2bFunctions(),
                            "Enable Create/Manage Functions must be true for agents with B2B Purpose 'Dev'");
                }
                break;
            }
            case API_MANAGEMENT: {
                validateGitIntegrationProperties(deserializedAdditionalData);
                break;
            }
        }
        // Runs after the switch for every platform. These failures throw ApplicationException
        // rather than the IllegalArgumentException that Assert raises, so callers see two
        // exception types from this method.
        if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
            // There are two JCo setups. Through a CPI agent acting as RFC proxy, the proxy agent
            // ID and destination name are required. Otherwise the direct connection properties
            // sysnr and client are required.
            if (agent.getDeserializedAdditionalData().isUseCpiAgentForRfcProxy()) {
                if (StringUtils.isEmpty(agent.getDeserializedAdditionalData().getCpiAgentIdForRfcProxy())) {
                    throw new ApplicationException("'CPI Agent used for RFC Proxy' is required for JCo integration");
                }
                if (StringUtils.isEmpty(agent.getDeserializedAdditionalData().getDestinationName())) {
                    throw new ApplicationException("'RFC Destination name' is required for JCo integration");
                }
            } else {
                // getDualStackProperties() is dereferenced directly, so it must return a
                // Properties object whenever dual stack recording is on.
                Properties dualStackProperties = agent.getDualStackProperties();
                if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.sysnr"))) {
                    throw new ApplicationException("jco.client.sysnr is required for JCo integration");
                }
                if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.client"))) {
                    throw new ApplicationException("jco.client.client is required for JCo integration");
                }
            }
        }
        // While trace mode is kept on for recording/testing, the timeout must be set and positive:
        // null or 0 fails, 1 passes.
        if (agent.getDeserializedAdditionalData().isKeepIflowInTraceModeForActiveRecordingAndTesting()) {
            Assert.isTrue(agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() != null
                    && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() > 0, "Recording/Testing timeout must be greater than zero");
        }
    }

    /**
     * Guards an IFlow content search. Both a missing agent and a disabled flag are reported as
     * ApplicationException, and the second message names the agent's system ID.
     */
    public static void validateIfIFlowSearchContentIsEnabledInAgent(Agent agent) {
        if (agent == null) {
            throw new ApplicationException("Agent not found: ");
        }
        if (!agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()) {
            throw new ApplicationException("IFlow Content Search is disabled for agent " + agent.getSystemId() + ". Enable it first.");
        }
    }

    /**
     * Shared by the CPI and API_MANAGEMENT branches. When Git integration is off, nothing is
     * checked. When it is on, the remote URL, branch, username and password must all be non-blank,
     * checked in that order.
     */
    public static void validateGitIntegrationProperties(Agent.AdditionalData deserializedAdditionalData) {
        if (deserializedAdditionalData.isGitIntegrationEnabled()) {
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitRemoteUrl()), "Git Remote Url must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getBranchName()), "Branch name must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitUsername()), "Git username must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitPassword()), "Git password must be not empty");
        }
    }

    /**
     * Returns false for every platform other than CPI and API_MANAGEMENT. Otherwise it returns
     * true if a forced HTTP client reset is requested or if any connection-related setting differs
     * between the new agent and the stored one.
     */
    public static boolean isNeedToSendAgentCredentialsUpdateNotification(Agent agent, Agent existedAgent) {
        if (!(Platform.CPI.equals(agent.getPlatform())
                || Platform.API_MANAGEMENT.equals(agent.getPlatform()))) {
            return false;
        }
        // A forced reset returns true before any comparison, so nothing else needs to differ.
        if (agent.isResetHttpClientForcibly()) {
            return true;
        }
        // Enum values are compared by identity, so a change between null and a value also counts
        // as a change.
        boolean isCloudPlatformTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType()
                != existedAgent.getDeserializedAdditionalData().getCloudPlatformType();

        // StringUtils.equals treats two nulls as equal and null versus a value as different.
        // Username and password are compared whatever the cloud platform type.
        boolean areAgentCredentialsChanged = !StringUtils.equals(agent.getUsername(), existedAgent.getUsername()) || !StringUtils.equals(agent.getPassword(), existedAgent.getPassword());

        // Client and public API credentials are compared only when the new agent is Cloud Foundry.
        // The stored agent's type is not consulted here, although a type change is already caught
        // by the check above.
        boolean areClientCredentialsChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == Agent.CloudPlatformType.CLOUD_FOUNDRY && (!StringUtils.equals(agent.getDeserializedAdditionalData().getClientId(), existedAgent.getDeserializedAdditionalData().getClientId()) || !StringUtils.equals(agent.getDeserializedAdditionalData().getClientSecret(), existedAgent.getDeserializedAdditionalData().getClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientId(), existedAgent.getDeserializedAdditionalData().getPublicApiClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientSecret(), existedAgent.getDeserializedAdditionalData().getPublicApiClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getIdpApiClientSecret(), existedAgent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        boolean isOauthUrlChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == Agent.CloudPlatformType.CLOUD_FOUNDRY
                && !StringUtils.equals(agent.getDeserializedAdditionalData().getOauthUrl(), existedAgent.getDeserializedAdditionalData().getOauthUrl());
        boolean isAuthTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == Agent.CloudPlatformType.CLOUD_FOUNDRY && !Objects.equals(agent.getDeserializedAdditionalData().getAuthenticationType(), existedAgent.getDeserializedAdditionalData().getAuthenticationType());
        // Unlike the Cloud Foundry-only checks, the web API access mode is compared on every CPI
        // and API_MANAGEMENT agent.
        boolean isWebApiAccessModeChanged = !Objects.equals(agent.getDeserializedAdditionalData().getWebApiAccessMode(), existedAgent.getDeserializedAdditionalData().getWebApiAccessMode());
        // The certificate ID matters only when the new access mode is SAP_PASSPORT. A differing ID
        // under another mode does not trigger a notification on its own.
        boolean isSapPassportCertificateIdChanged = (agent.getDeserializedAdditionalData().getWebApiAccessMode() == WebApiAccessMode.SAP_PASSPORT)
                && !Objects.equals(agent.getSapPassportCertificateId(), existedAgent.getSapPassportCertificateId());
        return isCloudPlatformTypeChanged || areAgentCredentialsChanged || areClientCredentialsChanged || isOauthUrlChanged
                || isAuthTypeChanged || isWebApiAccessModeChanged || isSapPassportCertificateIdChanged;
    }

    /**
     * Only PRO agents can trigger this notification. The method returns true at the first of five
     * settings that differs between the new and the stored agent; the boolean flags are autoboxed
     * for Objects.equals.
     */
    public static boolean isNeedToSendIntegrationObjectAnalyzerNotification(Agent agent, Agent existedAgent) {
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return false;
        }
        if (!Objects.equals(
                agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(),
                existedAgent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario()
        )) {
            return true;
        }
        if (!Objects.equals(
                agent.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
                existedAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay()
        )) {
            return true;
        }
        // The global ICO logging and staging configurations are compared with their own equals, so
        // what counts as a change depends on how those types define equality.
        if (!Objects.equals(
                agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(),
                existedAgent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration()
        )) {
            return true;
        }
        if (!Objects.equals(
                agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(),
                existedAgent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration()
        )) {
            return true;
        }
        if (!Objects.equals(
                agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate(),
                existedAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
        )) {
            return true;
        }
        // All five settings are equal, so no notification is needed.
        return false;
    }
}
