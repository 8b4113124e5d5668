package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
public class Agent extends AbstractEntity {

    public static final String PWD_STUB = "SECURED";

    @Getter
    private String organizationId;

    @Getter
    private Platform platform = Platform.PRO;

    @Getter
    private String systemId;
    @Getter
    private String host;
    @Getter
    private Integer port;
    @Getter
    private Protocol protocol = Protocol.http;
    @Getter
    private String username;
    @Getter
    private String password;

    @Getter
    private boolean virtual;

    @Getter
    private boolean hasConfidentialData;
    @Getter
    private boolean securedTestSystem;

    @Getter
    private String sapPassportCertificateId;

    @Getter
    private String additionalData;

    @Getter
    @Setter
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    @Getter
    @Setter
    @JsonIgnore
    private List<Agent> relatedProDecentralAdapterEngines;

    @Getter
    @Setter
    @JsonIgnore
    private Certificate sapPassportCertificate;

    @Getter
    private int numberOfConsumers;

    @Getter
    private int numberOfIntegrationObjects;

    @Getter
    private boolean resetHttpClientForcibly;

    @Getter
    private boolean resetCertificateAndPrivateKey;

    public static void replacePasswordByStub(Agent agent) {
        if (agent == null) {
            return;
        }

        if (StringUtils.isNotBlank(agent.password)) {
            agent.password = PWD_STUB;
        }

        boolean needToSerializeAdditionalData = false;

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getGitPassword())) {
            agent.getDeserializedAdditionalData().setGitPassword(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (CollectionUtils.isNotEmpty(agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings())) {
            Set<EventMeshMessageClientSettings> eventMeshMessageClientSettings = agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings();
            for (EventMeshMessageClientSettings eventMeshMessageClientSettingsToTraverse : eventMeshMessageClientSettings) {
                if (StringUtils.isNotBlank(eventMeshMessageClientSettingsToTraverse.getClientSecret())) {
                    eventMeshMessageClientSettingsToTraverse.setClientSecret(PWD_STUB);
                    needToSerializeAdditionalData = true;
                }

            }
        }

        if (needToSerializeAdditionalData) {
            agent.serializeAdditionalData();
        }
    }

    public static void replacePasswordByStub(List<Agent> agents) {
        if (CollectionUtils.isEmpty(agents)) {
            return;
        }
        for (Agent agent : agents) {
            replacePasswordByStub(agent);
        }
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Agent model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Agent model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(Agent agent) {
        if (agent.additionalData != null) {
            agent.setDeserializedAdditionalData(deserializeAdditionalData(agent.additionalData));
        } else {
            agent.setDeserializedAdditionalData(new AdditionalData());
        }
    }

    public static String buildUrl(Protocol protocol, String host, Integer port) {
        return String.format("%s://%s%s", protocol.name(), host, port != null ? ":" + port : "");
    }

    public String getUrl() {
        return buildUrl(protocol, host, port);
    }

    public String getUrlRemovingDefaultPortIfNecessary() {
        if (Protocol.http.equals(protocol) && Objects.equals(port, 80) || Protocol.https.equals(protocol) && Objects.equals(port, 443)) {
            return buildUrl(protocol, host, null);
        } else {
            return buildUrl(protocol, host, port);
        }
    }

    public String buildJmsUrl() {
        String jmsHost = getDeserializedAdditionalData().getJmsHost();
        String resolvedHost = StringUtils.isNotBlank(jmsHost) ? jmsHost : host;
        return resolvedHost + ":" + getDeserializedAdditionalData().getJmsPort();
    }

    @JsonIgnore
    public ConnectionProperties toConnectionProperties() {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(this);
    }

    @JsonIgnore
    public Agent getSelf() {
        return this;
    }

    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public Properties getDualStackProperties() {
        Properties dualStackProperties = new Properties();
        String dualStackPropertiesString = getDeserializedAdditionalData().getDualStackPropertiesString();
        if (StringUtils.isNotEmpty(dualStackPropertiesString)) {
            String[] dualStackPropertiesArray = dualStackPropertiesString.split("\\r?\\n");
            for (String dualStackProperty : dualStackPropertiesArray) {
                if (StringUtils.isNotBlank(dualStackProperty) && !dualStackProperty.startsWith("#")) {
                    String[] propertyKeyAndValue = StringUtils.splitPreserveAllTokens(dualStackProperty, "=", 2);
                    dualStackProperties.setProperty(propertyKeyAndValue[0], propertyKeyAndValue.length > 1 ? propertyKeyAndValue[1] : "");
                }
            }
        }
        return dualStackProperties;
    }

    @JsonIgnore
    public String getIdpName() {
        int length = Math.min(id.length(), 8);
        return String.format("idp-%s", id.substring(0, length));
    }

    public boolean isIntegrationSuite() {
        return getDeserializedAdditionalData().isIntegrationSuite();
    }

    public String getItspacesPrefix() {
        return isIntegrationSuite() ? "" : "/itspaces";
    }

    public String getDefaultRuntimeLocationId() {
        return getDeserializedAdditionalData().getDefaultRuntimeLocationId();
    }

    public boolean usernameAndPasswordShouldNotBeUsed() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return (Platform.CPI.equals(platform) && (additionalData.isUseCustomIdp() || additionalData.isUseSapPassport()) || Platform.API_MANAGEMENT.equals(platform)) &&
            CloudPlatformType.CLOUD_FOUNDRY.equals(additionalData.getCloudPlatformType()) &&
            AuthenticationType.OAUTH.equals(additionalData.getAuthenticationType());
    }

    public EdgeIntegrationCellSettings getEdgeIntegrationCellSettingsByRuntimeLocationId(String runtimeLocationId) {
        Set<EdgeIntegrationCellSettings> allEdgeIntegrationCellSettings = getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
        if (CollectionUtils.isEmpty(allEdgeIntegrationCellSettings) || StringUtils.isBlank(runtimeLocationId)) {
            return null;
        }

        Map<String, EdgeIntegrationCellSettings> runtimeLocationToEdgeIntegrationCellSettings = allEdgeIntegrationCellSettings
            .stream()
            .collect(Collectors.toMap(EdgeIntegrationCellSettings::getRuntimeLocationId, Function.identity()));

        return runtimeLocationToEdgeIntegrationCellSettings.get(runtimeLocationId);
    }

    public boolean usernameAndPasswordMustBeProvided() {
        return !usernameAndPasswordShouldNotBeUsed();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        public static final String DEFAULT_AGENT_POOLING_CRON_EXPRESSION = "0 0 * * * *";
        public static final String DEFAULT_AGENT_SYNCHRONIZATION_CRON_EXPRESSION = "0 30 */2 * * *";
        public static final Integer MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD = 30;


        private String poolingCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;

        private String synchronizationCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;

        private Map<String, String> objectTypeLastChangeDate;

        private boolean productionSystem = false;

        private boolean dontResolveAsDefaultTestSystem = false;

        private boolean synchronizeIntegrationObjectsForcibly = true;

        @Deprecated
        private boolean synchronizeTrackedObjectsForcibly = true;

        private ProSystemVersion proSystemVersion;

        private String timezone;

        private ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;

        private boolean onlyManualModulesAndLoggingConfigurationUpdate;

        private boolean useProMessagesRetrievingWayPerScenario = true;

        @Deprecated(since = "2410")
        private boolean jmsIntegrationEnabled = false;

        private String jmsHost;

        private Integer jmsPort;

        private boolean prodWsPollingEnabled;

        private ProMessagesDownloadingWay proMessagesDownloadingWay = ProMessagesDownloadingWay.WEB_SERVICE;

        private boolean useNewPollingStrategyForProRegressionTestRuns;

        private boolean automaticCttSynchronizationEnabled;

        private boolean processAutomaticCttSynchronizationForcibly;

        private boolean initializeExternalizedParametersOfDeployedIFlows;

        private String defaultSplitterScenarioId;

        private boolean synchronizeUsedSapRepositoryObjectsOnDemand = false;

        private DecentralAdapterEngineSettings decentralAdapterEngineSettings;

        private PartialTestCaseRunningSettings partialTestCaseRunningSettings;

        private boolean monitoredMessagesPollingEnabled;

        private String monitoredMessagesPollingCronExpression;

        private Integer monitoredMessagesPersistencePeriod = MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD;

        private boolean dontUpdateChannelsThroughHmi = false;

        private boolean openMessagesViaDispatcher = false;

        private boolean searchGlobalStagingAndLoggingConfigurationAutomatically = true;
        private String globalIcoStagingConfiguration;
        private String globalIcoLoggingConfiguration;

        private boolean allowAfdWithWrongStatusesForInboundMessages;

        private boolean tryToPollMessagesWithoutScenarioIdIfNoneAreFound;

        private boolean integrationSuite;

        private String messageProcessingHost;

        private boolean monitoringEnabled;

        private boolean gitIntegrationEnabled;

        private boolean skipSynchronizationOfBusinessObjectsInGit;

        private boolean updateBuildGradleAutomatically;

        private boolean updateSettingsGradleAutomatically = false;

        private boolean updateGitIgnoreAutomatically;

        private boolean addScenarioDocumentation;

        private boolean integrateWithGitPipelines;

        private String gitRemoteUrl;

        private String localPathToRepo;

        private String branchName;

        private String gitUsername;

        @ToString.Exclude
        private String gitPassword;

        private Set<String> ignoreFiles;

        private boolean keepIflowInTraceModeForActiveRecordingAndTesting;

        private Integer keepIflowInTraceModeTimeout;

        private boolean enableIdeToRunAndUploadScripts;

        private CloudPlatformType cloudPlatformType = CloudPlatformType.NEO;

        private Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettings;

        private Set<EventMeshMessageClientSettings> eventMeshMessageClientSettings;

        private boolean propagateRuntimeLocationId;

        private boolean enableIFlowSearchContent;

        private String clientId;

        @ToString.Exclude
        private String clientSecret;

        private boolean doUseOAuthForTesting;

        private String oauthUrl;

        private String loginUrl;

        private String ssoUrl;

        private AuthenticationType authenticationType;

        private String publicApiUrl;

        private String publicApiClientId;

        @ToString.Exclude
        private String publicApiClientSecret;

        private WebApiAccessMode webApiAccessMode;

        private String samlUrl;

        private String certificateEntryId;

        private String privateKeyEntryId;

        private String idpApiClientId;

        @ToString.Exclude
        private String idpApiClientSecret;

        private boolean enableDualStackRecording;
        private String dualStackPropertiesString;
        private boolean useCpiAgentForRfcProxy;
        private String cpiAgentIdForRfcProxy;
        private String destinationName;

        private boolean enableB2b = true;

        private B2BPackageForTestCaseRunning b2bPackageForTestCaseRunning = B2BPackageForTestCaseRunning.SAP_V2;

        private boolean enableB2bSimulation = true;

        private B2BPurpose b2bPurpose;

        private boolean enableB2bFunctions;

        public String getPoolingCronExpression() {
            if (poolingCronExpression == null) {
                poolingCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;
            }
            return poolingCronExpression;
        }

        public String getMonitoredMessagesPollingCronExpression() {
            if (monitoredMessagesPollingCronExpression == null) {
                monitoredMessagesPollingCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;
            }
            return monitoredMessagesPollingCronExpression;
        }

        public String getSynchronizationCronExpression() {
            if (synchronizationCronExpression == null) {
                synchronizationCronExpression = DEFAULT_AGENT_SYNCHRONIZATION_CRON_EXPRESSION;
            }
            return synchronizationCronExpression;
        }

        public Integer getMonitoredMessagesPersistencePeriod() {
            if (monitoredMessagesPersistencePeriod == null) {
                monitoredMessagesPersistencePeriod = MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD;
            }
            return monitoredMessagesPersistencePeriod;
        }

        @JsonIgnore
        public String getTimezoneWithoutUsingDefaultTimezone() {
            return timezone;
        }

        public ProMessagesRetrievingWay getProMessagesRetrievingWay() {
            if (proMessagesRetrievingWay == null) {
                proMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
            }
            return proMessagesRetrievingWay;
        }

        public Map<String, String> getObjectTypeLastChangeDate() {
            if (objectTypeLastChangeDate == null) {
                objectTypeLastChangeDate = new HashMap<>();
            }
            return objectTypeLastChangeDate;
        }

        public Set<EventMeshMessageClientSettings> getEventMeshMessageClientSettings() {
            if (eventMeshMessageClientSettings == null) {
                eventMeshMessageClientSettings = new HashSet<>();
            }
            return eventMeshMessageClientSettings;
        }

        public void updateLastChangeDateByObjectType(TrackedObjectType objectType, String lastChangeDate) {
            getObjectTypeLastChangeDate().put(buildObjectTypeLastChangeDateKey(objectType), lastChangeDate);
        }

        public String getLastChangeDateByObjectType(TrackedObjectType objectType) {
            return getObjectTypeLastChangeDate().getOrDefault(buildObjectTypeLastChangeDateKey(objectType), null);
        }

        public void clearLastChangeDateByObjectTypeMap() {
            getObjectTypeLastChangeDate().clear();
        }

        @JsonIgnore
        public boolean isDecentralAdapterEngine() {
            return decentralAdapterEngineSettings != null;
        }

        @JsonIgnore
        public boolean isUsePartialTestCaseRunning() {
            return partialTestCaseRunningSettings != null;
        }

        public static String buildObjectTypeLastChangeDateKey(TrackedObjectType objectType) {
            return objectType.name() + "_LAST_CHANGE_DATE";
        }

        public AuthenticationType getAuthenticationType() {
            if (authenticationType == null) {
                authenticationType = AuthenticationType.BASIC;
            }
            return authenticationType;
        }

        public boolean isJmsIntegrationEnabled() {
            return false;
        }

        public void setJmsIntegrationEnabled(boolean jmsIntegrationEnabled) {
        }

        @JsonIgnore
        public boolean isUseCustomIdp() {
            return webApiAccessMode == WebApiAccessMode.CUSTOM_IDP;
        }

        @JsonIgnore
        public boolean isUseSapPassport() {
            return webApiAccessMode == WebApiAccessMode.SAP_PASSPORT;
        }

        @JsonIgnore
        public boolean isSapIdentityService() {
            return webApiAccessMode == WebApiAccessMode.SAP_IDENTITY_SERVICE;
        }

        public String getDefaultRuntimeLocationId() {
            return integrationSuite && propagateRuntimeLocationId ? "cloudintegration" : null;
        }

    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DecentralAdapterEngineSettings implements Serializable {

        private String decentralAdapterEngineLabel;

        private String parentAgentId;

    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PartialTestCaseRunningSettings implements Serializable {

        private Integer maxNumberInOneInterval;

        private String cronExpression;

    }

    public enum CloudPlatformType {
        NEO,
        CLOUD_FOUNDRY
    }

    public enum B2BPackageForTestCaseRunning {

        SAP_V2,

        COMMUNITY;

    }

    @Getter
    @AllArgsConstructor
    public enum B2BPurpose {

        DEV("Dev"),

        TEST("Test"),

        PROD("Prod");

        private final String title;

    }


    @Data
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EdgeIntegrationCellSettings implements Serializable {

        private String runtimeLocationId;

        private String istioUrl;

        private String displayName;

        private boolean onPremise;

        private String cloudConnectorLocationId;

    }

    @Data
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventMeshMessageClientSettings implements Serializable {

        private EventMeshComponent eventMeshComponent;

        private String wssUrlForEventMesh;

        private String clientId;

        @ToString.Exclude
        private String clientSecret;

        private String tokenUrl;

        public enum EventMeshComponent {
            SUBSCRIBER, PUBLISHER
        }
    }

    @Override
    @Generated
    public String toString() {
        return "Agent(super=" + super.toString() + ", organizationId=" + this.getOrganizationId() + ", systemId=" + this.getSystemId() + ", hasConfidentialData=" + this.isHasConfidentialData() + ", securedTestSystem=" + this.isSecuredTestSystem() + ")";
    }
}
