/*
 * Keeps one JSON migration configuration per organization in the external configuration store, as
 * an entry of type PI_TO_CPI_MIGRATION_CONFIG. Saving checks agent ids and module replacements
 * against the organization's PRO and CPI agents, then serializes the configuration with Jackson
 * and either updates the first entry found or inserts a new one. Loading deserializes that payload
 * and resolves agent ids to agent objects, dropping ids that no longer resolve. It also reshapes
 * the replacement-table rows to the kept agents and keeps only module replacements whose scripts
 * still exist as tracked objects. Every DAO call here passes batchMode false.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with constructor injection of the final fields below; it holds no mutable state
 * between calls.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationConfigurationService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    private final AgentDao agentDao;

    private final TrackedObjectDao trackedObjectDao;

    private final SwcMappingServiceFacade swcMappingServiceFacade;

    /**
     * The same mapper reads payloads in getMigrationConfiguration and writes them in
     * serializeMigrationConfiguration, so both directions share one JSON shape.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * Builds the response from the stored configuration. Ids are resolved against a single agent
     * lookup, so an id whose agent is gone, or is neither PRO nor CPI, silently disappears from
     * the response instead of causing an error.
     */
    public MigrationConfigurationResponse getMigrationConfiguration(String organizationId) {
        log.debug("#getMigrationConfiguration(String organizationId): {}", organizationId);
        // Passed to every DAO call below, so all lookups use the same non-batch mode.
        boolean batchMode = false;
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(organizationId, batchMode);
        // With no stored entry, the caller gets a freshly constructed response and no agent or
        // tracked-object query is made.
        if (externalConfigurationStoreEntry == null) {
            return new MigrationConfigurationResponse();
        }
        try {
            MigrationConfiguration migrationConfiguration = jsonObjectMapper.readValue(externalConfigurationStoreEntry.getPayload(), MigrationConfiguration.class);
            MigrationConfigurationResponse migrationConfigurationResponse = new MigrationConfigurationResponse();
            Map<String, Agent> allAgentsMap = getAgentsMap(organizationId, batchMode);
            // Collects the PI and CPI development agent ids that resolved, in configuration order.
            // Production ids are left out on purpose, so the replacement table never gets
            // production columns.
            List<String> agentIdsUsedForParameterValueReplacementTable = new ArrayList<>();

            for (String agentId : migrationConfiguration.getPiAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getPiAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            for (String agentId : migrationConfiguration.getCpiDevelopmentAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiDevelopmentAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            // Production agents are only resolved for display; they feed neither the replacement
            // table nor the module filter.
            for (String agentId : migrationConfiguration.getCpiProductionAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiProductionAgents().add(allAgentsMap.get(agentId));
                }
            }

            ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                // Each row is keyed by agent id. Columns for agents that did not resolve are
                // removed, and an empty Cell is added for each kept agent the row lacks. For
                // example, a row with keys A and X and kept ids A and C ends up with A unchanged,
                // X removed and C holding a new Cell.
                row.entrySet().removeIf(entry -> !agentIdsUsedForParameterValueReplacementTable.contains(entry.getKey()));
                for (String agentId : agentIdsUsedForParameterValueReplacementTable) {
                    row.putIfAbsent(agentId, new ParameterValueReplacementTable.Cell());
                }
            }
            migrationConfigurationResponse.setParameterValueReplacementTable(parameterValueReplacementTable);

            // Passes the ids of the development agents that actually resolved, not the raw
            // configured ids, so replacements tied to a vanished agent are filtered out.
            List<ModuleReplacement> filteredModuleReplacementList = getAndFilterModuleReplacementList(
                migrationConfiguration,
                Utils.getValuesList(migrationConfigurationResponse.getCpiDevelopmentAgents(), AbstractEntity::getId),
                organizationId,
                batchMode
            );
            migrationConfigurationResponse.setModuleReplacements(filteredModuleReplacementList);
            migrationConfigurationResponse.setEnableB2bMigration(migrationConfiguration.isEnableB2bMigration());
            migrationConfigurationResponse.setEnableDeployMainIflow(migrationConfiguration.isEnableDeployMainIflow());
            migrationConfigurationResponse.setEnableActivateAgreement(migrationConfiguration.isEnableActivateAgreement());
            migrationConfigurationResponse.setPiAgentIdToSwcNames(migrationConfiguration.getPiAgentIdToSwcNames());
            return migrationConfigurationResponse;
        } catch (IOException ex) {
            throw new ApplicationException("Can't deserialize migrationConfiguration from json: ", ex);
        }
    }

    /**
     * Validation runs before the payload is built or any entry is read, so a configuration that
     * fails validation throws before the store is touched.
     */
    @Transactional
    public void saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId) {
        log.debug(
            "#saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId): {}, {}",
            migrationConfiguration,
            organizationId
        );
        boolean batchMode = false;
        validateMigrationConfiguration(migrationConfiguration, organizationId, batchMode);
        byte[] payload = serializeMigrationConfiguration(migrationConfiguration);
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(organizationId, batchMode);
        // An existing entry only has its payload and size replaced; its organization and entry
        // type stay as they were.
        if (externalConfigurationStoreEntry != null) {
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
        } else {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, batchMode);
        }
    }

    /**
     * Returns the SWC names known for the PI agent in natural string order. Names are taken from
     * map values, so the same name under two SWC ids appears twice.
     */
    public List<String> getAllSwcNamesByPiAgentId(String piAgentId, String organizationId) {
        log.debug("#getAllSwcNamesByPiAgentId: piAgentId = {}, organizationId = {}", piAgentId, organizationId);
        Map<String, String> swcIdToSwcNameMapFromDB = swcMappingServiceFacade.getSwcIdToSwcNameMapFromDB(piAgentId, organizationId, false);
        return swcIdToSwcNameMapFromDB.values()
            .stream()
            .sorted()
            .toList();
    }

    /**
     * Returns the first entry the DAO yields, or null when none match. If several entries exist
     * for the organization, only that first one is ever read or updated.
     */
    private ExternalConfigurationStoreEntry getMigrationConfigurationExternalConfigurationStoreEntry(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);
        List<ExternalConfigurationStoreEntry> foundExternalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(
            externalConfigurationStoreEntrySearchCriteria,
            batchMode
        );
        return foundExternalConfigurationStoreEntries.stream()
            .findFirst()
            .orElse(null);
    }

    private byte[] serializeMigrationConfiguration(MigrationConfiguration migrationConfiguration) {
        try {
            return jsonObjectMapper.writeValueAsBytes(migrationConfiguration);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Can't serialize migrationConfiguration to json: ", ex);
        }
    }

    /**
     * The PI and development lists must be non-empty and fail fast through Assert. The production
     * list may be empty. All other problems are gathered and thrown as one exception whose
     * messages are joined with "; ".
     */
    private void validateMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId, boolean batchMode) {
        Assert.notEmpty(migrationConfiguration.getPiAgentIds(), "PiAgentIds should not be empty");
        Assert.notEmpty(migrationConfiguration.getCpiDevelopmentAgentIds(), "CpiDevelopmentAgentIds should not be empty");

        List<String> validationErrors = new ArrayList<>();
        Map<String, Agent> agentMap = getAgentsMap(organizationId, batchMode);

        validateAgentIds(agentMap, migrationConfiguration.getPiAgentIds(), Platform.PRO, false, validationErrors);
        validateAgentIds(agentMap, migrationConfiguration.getCpiDevelopmentAgentIds(), Platform.CPI, false, validationErrors);
        // Production agents get the extra check that their deserialized additional data marks them
        // as a production system.
        validateAgentIds(agentMap, migrationConfiguration.getCpiProductionAgentIds(), Platform.CPI, true, validationErrors);
        validateModuleReplacements(migrationConfiguration.getModuleReplacements(), validationErrors);

        if (CollectionUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(StringUtils.join(validationErrors, "; "));
        }
    }

    private void validateAgentIds(
        Map<String, Agent> agentMap,
        List<String> agentIds,
        Platform platform,
        boolean onlyProduction,
        List<String> validationErrors
    ) {
        for (String agentId : agentIds) {
            Agent agent = agentMap.get(agentId);
            // A missing agent and an agent on the wrong platform produce the same message. For
            // example, a PRO agent id placed in the development list yields "Can't find CPI agent
            // with id '...'".
            if (agent == null || !platform.equals(agent.getPlatform())) {
                validationErrors.add(String.format("Can't find %s agent with id '%s'", platform, agentId));
            } else if (onlyProduction && !agent.getDeserializedAdditionalData().isProductionSystem()) {
                validationErrors.add(String.format("Agent %s (%s) is not production system", agent.getSystemId(), agent.getId()));
            }
        }
    }

    /**
     * Works in two passes. The first flags rows with an empty module name or no CPI script,
     * numbering rows from 1, and keeps only the valid rows. The second groups those valid rows by
     * module name plus the script's agent system id. Rows rejected in the first pass therefore
     * never count as duplicates.
     */
    private void validateModuleReplacements(List<ModuleReplacement> moduleReplacements, List<String> validationErrors) {
        List<ModuleReplacement> filteredModuleReplacements = new ArrayList<>();
        for (int i = 0; i < moduleReplacements.size(); i++) {
            ModuleReplacement moduleReplacement = moduleReplacements.get(i);
            if (StringUtils.isEmpty(moduleReplacement.getModuleName())) {
                validationErrors.add(String.format("Row %d has empty Module Name", i + 1));
            } else if (moduleReplacement.getCpiScript() == null) {
                validationErrors.add(String.format("CPI Script is not selected for module '%s'", moduleReplacement.getModuleName()));
            } else {
                filteredModuleReplacements.add(moduleReplacement);
            }
        }
        // The key pairs the module name with the CPI script's agent system id. A module may map to
        // different scripts on different agents, but only to one script per agent.
        Map<ModuleReplacement.Key, List<ModuleReplacement>> keyToModuleReplacementsMap = Utils.buildMultiValueMapFromList(
            filteredModuleReplacements,
            moduleReplacement -> new ModuleReplacement.Key(moduleReplacement.getModuleName(), moduleReplacement.getCpiScript().getAgentSystemId()),
            Function.identity()
        );
        for (Map.Entry<ModuleReplacement.Key, List<ModuleReplacement>> entry : keyToModuleReplacementsMap.entrySet()) {
            ModuleReplacement.Key key = entry.getKey();
            List<ModuleReplacement> moduleReplacementsWithSameKey = entry.getValue();
            // For example, two rows for module "M1" whose scripts both sit on agent system "DEV"
            // form one group of size 2. That gives one error ending "but it has 2 mappings".
            if (CollectionUtils.size(moduleReplacementsWithSameKey) > 1) {
                validationErrors.add(String.format(
                    "Module '%s' should be mapped with only one script on the agent '%s', but it has %d mappings",
                    key.getModuleName(),
                    key.getCpiAgentSystemId(),
                    CollectionUtils.size(moduleReplacementsWithSameKey)
                ));
            }
        }
    }

    /**
     * Loads every PRO and CPI agent of the organization and stubs each password before the agents
     * leave this service. This matters because getMigrationConfiguration puts these agent objects
     * straight into the response. The result is keyed by entity id.
     */
    private Map<String, Agent> getAgentsMap(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Arrays.asList(Platform.PRO, Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        agents.forEach(Agent::replacePasswordByStub);
        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Keeps a module replacement only if its script's agent is one of the resolved development
     * agents and both its script collection group id and its script group id match a current,
     * non-deleted tracked object.
     */
    private List<ModuleReplacement> getAndFilterModuleReplacementList(
        MigrationConfiguration migrationConfiguration,
        List<String> cpiDevelopmentAgentIds,
        String organizationId,
        boolean batchMode
    ) {
        List<ModuleReplacement> moduleReplacements = migrationConfiguration.getModuleReplacements();
        // Every configuration saved through this service has a non-null cpiScript on each
        // replacement, because validation rejects any row without one; these mappings rely on
        // that.
        List<String> scriptCollectionGroupIds = moduleReplacements.stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptCollectionGroupId())
            .collect(Collectors.toList());
        List<String> scriptGroupIds = moduleReplacements.stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptGroupId())
            .collect(Collectors.toList());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The union keeps duplicates, so both id lists are combined into one query instead of two
        // separate queries.
        trackedObjectSearchCriteria.setGroupIds(ListUtils.union(scriptCollectionGroupIds, scriptGroupIds));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.SCRIPT_COLLECTION, TrackedObjectType.SCRIPT));
        // Restricts the query to the latest, non-deleted version of each tracked object, so a
        // script deleted since the configuration was saved drops its replacement.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Both group-id checks below test this one combined list, without telling script
        // collections and scripts apart.
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
        // For example, a replacement on agent D1 with collection group G1 and script group G2
        // survives only if D1 is a resolved development agent and both G1 and G2 are among the
        // returned group ids.
        return moduleReplacements.stream()
            .filter(moduleReplacement ->
                cpiDevelopmentAgentIds.contains(moduleReplacement.getCpiScript().getAgentId())
                    && groupIds.contains(moduleReplacement.getCpiScript().getScriptCollectionGroupId())
                    && groupIds.contains(moduleReplacement.getCpiScript().getScriptGroupId())
            )
            .collect(Collectors.toList());
    }
}
