/*
 * Writes audit entries for PI scenario changes, one kind for channel module changes and one for
 * logging configuration updates. Each path builds an AuditEntry with a fresh random group id, an
 * event name mapped from the operation type and a formatted header. It links the entry to tracked
 * object groups and to the agent, then inserts the entry and each link in non-batch mode. The
 * channel path first looks up the latest channel tracked object and its related ICO, sender
 * agreement and receiver agreement objects, and it logs and swallows any failure. The logging
 * configuration path has no such guard, so its exceptions reach the caller.
 */
package com.garravan.irt.testing.scenariopreparation.pi.audit;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.audit.PiModuleManagementAuditEventData;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@AllArgsConstructor
@Service
public class PiScenarioPreparationAuditProcessor {

    /**
     * Placeholders are channel name, creator technical id and operation title, e.g. "Channel C1
     * has been modified by U1, action: T".
     */
    private static final String PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE =
        "Channel %s has been modified by %s, action: %s";

    /**
     * Placeholders are the tracked object's name, creator technical id and operation title.
     */
    private static final String PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE =
        "Scenario %s has been modified by %s, action: %s";

    /**
     * Dependencies are set through the Lombok-generated all-arguments constructor.
     */
    private final AuditEntryDao auditEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;

    public void registerChannelUpdate(
        ScenarioUpdateRequest.OperationType operationType,
        CommunicationChannelID channelId,
        Agent agent,
        String currentUserTechnicalId
    ) {
        log.debug("Registering channel management audit entry. Operation type: {}, channelId: {},  agent: {}, currentUserTechnicalId: {}",
            operationType, channelId, agent, currentUserTechnicalId
        );
        // False is passed to every lookup and insert below.
        boolean batchMode = false;
        // A null operation type returns before any lookup, so no entry or link is written.
        if (operationType == null) {
            log.debug("operationType is null, audit entry will not be added");
            return;
        }
        try {
            PiModuleManagementAuditEventData piModuleManagementAuditEventData = new PiModuleManagementAuditEventData();
            // Finds the latest version of the channel named by channelId.toString() for this
            // agent; if none exists, the IllegalStateException is caught below and nothing is
            // written.
            TrackedObject foundChannelVersionBeforeUpdate = trackedObjectSearchService
                .findOneByCriteria(
                    TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                        .agentId(agent.getId())
                        .objectTypes(Collections.singletonList(TrackedObjectType.CHANNEL))
                        .objectNames(Collections.singletonList(channelId.toString()))
                        .isLastObjects(true)
                        .build(),
                    batchMode
                )
                .orElseThrow(() -> new IllegalStateException(
                    String.format("Couldn't find last channel tracked object version by agent id: %s, name: %s", agent.getId(), channelId))
                );


            // Candidate ids are the parent links of the found channel version, narrowed to latest,
            // non-deleted ICO and sender or receiver agreement objects.
            List<TrackedObject> icoOrSaOrRaTrackedObjectsRelatedToTheChannel = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                    .agentId(agent.getId())
                    .objectTypes(
                        Arrays.asList(
                            TrackedObjectType.ICO,
                            TrackedObjectType.SENDER_AGREEMENT,
                            TrackedObjectType.RECEIVER_AGREEMENT
                        )
                    )
                    .trackedObjectIds(trackedObjectDao.getAllParentLinksByObjectId(foundChannelVersionBeforeUpdate.getId(), batchMode))
                    .isLastObjects(true)
                    .isDeleted(false)
                    .build(),
                batchMode
            );

            // Event data describes the channel as found before the update, including the version
            // id that was looked up.
            piModuleManagementAuditEventData.setChannelTrackedObjectIdBeforeUpdate(foundChannelVersionBeforeUpdate.getId());
            piModuleManagementAuditEventData.setRelatedIcoOrSaOrRaObjectNames(
                icoOrSaOrRaTrackedObjectsRelatedToTheChannel.stream()
                    .map(TrackedObject::getName)
                    .collect(Collectors.toList())
            );
            piModuleManagementAuditEventData.setChannelName(foundChannelVersionBeforeUpdate.getName());
            ChannelInfo channelInfo = foundChannelVersionBeforeUpdate.getDeserializedAdditionalData().getChannelInfo();
            // Direction and adapter type come from the channel info stored in the found version's
            // additional data.
            piModuleManagementAuditEventData.setChannelDirection(channelInfo.getDirection().toString());
            piModuleManagementAuditEventData.setAdapterType(channelInfo.getAdapterType().getTitle());

            AuditEntry piModulesManagementAuditEntry = new AuditEntry();
            piModulesManagementAuditEntry.setOrganizationId(agent.getOrganizationId());
            piModulesManagementAuditEntry.setGroupId(UUID.randomUUID().toString());
            piModulesManagementAuditEntry.setEventType(EventType.PI_MODULE_MANAGEMENT);
            piModulesManagementAuditEntry.setEventName(convertOperationTypeToEventName(operationType));
            piModulesManagementAuditEntry.setEventLevel(EventLevel.INFO);
            piModulesManagementAuditEntry.setCreatedBy(currentUserTechnicalId);
            piModulesManagementAuditEntry.setCreationDate(new Date());
            // The header uses the creator value just set on the entry, so it matches
            // currentUserTechnicalId.
            piModulesManagementAuditEntry.setMessageHeader(
                String.format(
                    PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
                    piModuleManagementAuditEventData.getChannelName(),
                    piModulesManagementAuditEntry.getCreatedBy(),
                    operationType.getTitle()
                )
            );
            piModulesManagementAuditEntry.getDeserializedAdditionalData().setPiModuleManagementAuditEventData(piModuleManagementAuditEventData);
            // Serialization happens after the event data is attached and before insert.
            piModulesManagementAuditEntry.serializeAdditionalData();

            // Each related object is linked by its group id, not its tracked object id, and titled
            // by its name.
            List<EntityToAuditEntryLink> auditEntryLinks = icoOrSaOrRaTrackedObjectsRelatedToTheChannel
                .stream()
                .map(icoOrSaOrRaTrackedObjectRelatedToTheChannel ->
                    EntityToAuditEntryLink.builder()
                        .auditEntryId(piModulesManagementAuditEntry.getId())
                        .entityId(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getGroupId())
                        .entityType(EntityType.TRACKED_OBJECT_GROUP)
                        .entityTitle(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getName())
                        .build()
                )
                .collect(Collectors.toList());

            // The agent link is appended after all related object links, with the agent's system
            // id as its title.
            auditEntryLinks.add(
                EntityToAuditEntryLink.builder()
                    .auditEntryId(piModulesManagementAuditEntry.getId())
                    .entityId(agent.getId())
                    .entityType(EntityType.AGENT)
                    .entityTitle(agent.getSystemId())
                    .build()
            );

            log.debug("Prepared pi module management audit entry: {}", piModulesManagementAuditEntry);
            log.debug("Prepared pi module management audit entry links: {}", auditEntryLinks);

            // The entry is inserted before its links.
            auditEntryDao.insert(piModulesManagementAuditEntry, batchMode);
            auditEntryLinks.forEach(auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, batchMode));
        } catch (Exception ex) {
            // Any failure in lookup, mapping or insert is only logged; the caller is not told.
            log.error("Couldn't register channel management audit entry: " + ex.getMessage(), ex);
        }
    }

    /**
     * trackedObject is a tracked object id, loaded with getById. There is no null check or
     * exception handling, so a null or unmapped operation type or a failed lookup or insert
     * propagates.
     */
    public void registerLoggingConfigurationUpdate(
        ScenarioUpdateRequest.OperationType operationType,
        String trackedObject,
        Agent agent,
        String currentUserTechnicalId
    ) {
        boolean batchMode = false;
        TrackedObject icoTrackedObject = trackedObjectDao.getById(trackedObject, batchMode);
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(agent.getOrganizationId());
        auditEntry.setGroupId(UUID.randomUUID().toString());
        auditEntry.setEventType(EventType.PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE);
        auditEntry.setEventName(convertOperationTypeToEventName(operationType));
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setCreatedBy(currentUserTechnicalId);
        auditEntry.setCreationDate(new Date());
        auditEntry.setMessageHeader(
            String.format(
                PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
                icoTrackedObject.getName(),
                auditEntry.getCreatedBy(),
                operationType.getTitle()
            )
        );

        List<EntityToAuditEntryLink> auditEntryLinks = new ArrayList<>();

        // Exactly two links are written: the tracked object's group and the agent.
        auditEntryLinks.add(
            EntityToAuditEntryLink.builder()
                .auditEntryId(auditEntry.getId())
                .entityId(icoTrackedObject.getGroupId())
                .entityType(EntityType.TRACKED_OBJECT_GROUP)
                .entityTitle(icoTrackedObject.getName())
                .build()
        );

        auditEntryLinks.add(
            EntityToAuditEntryLink.builder()
                .auditEntryId(auditEntry.getId())
                .entityId(agent.getId())
                .entityType(EntityType.AGENT)
                .entityTitle(agent.getSystemId())
                .build()
        );

        auditEntryDao.insert(auditEntry, batchMode);
        auditEntryLinks.forEach(auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, batchMode));
    }

    /**
     * Maps five operation types to event names; any other throws IllegalArgumentException. That
     * exception is swallowed in the channel path but propagates in the logging configuration path.
     */
    private EventName convertOperationTypeToEventName(ScenarioUpdateRequest.OperationType operationType) {
        switch (operationType) {
            case GARRAVAN_MODULE_ADDED:
                return EventName.GARRAVAN_AGENT_MODULE_ADDED;
            case GARRAVAN_MODULE_REMOVED:
                return EventName.GARRAVAN_AGENT_MODULE_REMOVED;
            case SAP_LOG_MODULE_ADDED:
                return EventName.SAP_LOG_MODULE_ADDED;
            case SAP_LOG_MODULE_REMOVED:
                return EventName.SAP_LOG_MODULE_REMOVED;
            case BI_AND_AM_LOGGING_ENABLED:
                return EventName.BI_AND_AM_LOGGING_ENABLED;
            default:
                throw new IllegalArgumentException("Unexpected operation type " + operationType);
        }
    }
}
