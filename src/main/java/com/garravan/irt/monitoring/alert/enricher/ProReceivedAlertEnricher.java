/*
 * Fills in a received PRO alert with data fetched from the adapter message monitor and with the
 * integration object it most likely belongs to. The steps run in a fixed order on the same alert
 * object: message metadata is looked up by the alert's msgId, the payload is then fetched by the
 * message key taken from that metadata, and finally a related integration object is searched by
 * scenario id or, failing that, by communication channel. Each step only reads what earlier steps
 * wrote, so reordering them would leave the payload unfetched and lose the metadata scenario id
 * fallback. Lookup failures are logged and leave fields unset instead of aborting enrichment.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.PiAlertPayloadParser;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.PiMessageData;
import com.garravan.irt.monitoring.alert.response.ProReceivedAlert;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import jakarta.xml.bind.JAXBElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose dependencies are all injected through the Lombok-generated constructor over
 * the final fields below.
 */
@Component
@AllArgsConstructor
@Slf4j
public class ProReceivedAlertEnricher implements ReceivedAlertEnricher<ProReceivedAlert> {

    /**
     * Remote client used twice per alert: once for adapter framework data by msgId and once for
     * the message bytes by message key.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Used directly in the scenario id lookup, while the channel lookup goes through the DAO
     * wrappers below.
     */
    private final IntegrationObjectMapper integrationObjectMapper;
    /**
     * Resolves channel tracked objects by name and their parent links in the channel lookup.
     */
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;

    @Override
    public void enrich(HandleAlertRequest<ProReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<ProReceivedAlert> handleAlertRequest): {}", handleAlertRequest);

        ProReceivedAlert proReceivedAlert = handleAlertRequest.getReceivedAlert();
        Agent agent = handleAlertRequest.getConsumer().getAgent();

        // Must run before the payload step, because the payload is only loaded when this call has
        // set message metadata.
        enrichMessageMetadata(proReceivedAlert, agent);
        enrichMessagePayload(proReceivedAlert, agent);

        // Runs even when metadata or payload lookups failed; it can still match by the alert's own
        // scenario id or channel fields.
        enrichMatchingIntegrationObjects(handleAlertRequest.getConsumer().getAgent(), proReceivedAlert);
    }

    /**
     * Does nothing when msgId is null. When no adapter framework data is found, msgId is cleared
     * so the alert carries neither an id nor metadata, and the payload step is then skipped.
     */
    private void enrichMessageMetadata(ProReceivedAlert proReceivedAlert, Agent agent) {
        if (proReceivedAlert.getMsgId() != null) {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            PiMessageData messageMetaData = findAndCreatePiMsgData(connectionProperties, proReceivedAlert.getMsgId());
            if (messageMetaData == null) {
                log.error(String.format("Message metadata wasn't found by msgId = '%s'. Removing msgId value from alert.", proReceivedAlert.getMsgId()));
                proReceivedAlert.setMsgId(null);
            } else {
                proReceivedAlert.setMessageMetadata(messageMetaData);
            }
        }
    }

    /**
     * Any exception from fetching, Base64 decoding or parsing is caught and logged with its root
     * cause, so a payload failure never stops the integration object step. If the fetch returns
     * null, the payload is set to null.
     */
    private void enrichMessagePayload(ProReceivedAlert proReceivedAlert, Agent agent) {
        if (proReceivedAlert.getMessageMetadata() != null) {
            try {
                proReceivedAlert.setMessagePayload(getPayloadFromBytes(agent, proReceivedAlert.getMessageMetadata().getMessageKey()));
            } catch (Exception ex) {
                log.warn(String.format("Couldn't load message payload for msgKey = '%s': %s", proReceivedAlert.getMessageMetadata().getMessageKey(), ExceptionUtils.getRootCause(ex)));
            }
        }
    }

    /**
     * Returns null only when the monitor has no data for the id. A missing or empty message key is
     * just logged; the metadata is still built, and the payload step later skips the fetch on a
     * blank key.
     */
    private PiMessageData findAndCreatePiMsgData(ConnectionProperties connectionProperties, String msgId) {
        log.debug("#findAndCreatePiMsgData(ConnectionProperties connectionProperties, String msgId): {}", msgId);

        AdapterFrameworkData msgData = getMsgDataByMsgId(connectionProperties, msgId);
        if (msgData == null) {
            log.warn(String.format("Cannot find data for message with id = %s", msgId));
            return null;
        }
        if (msgData.getMessageKey() == null || StringUtils.isEmpty(msgData.getMessageKey().getValue())) {
            log.warn(String.format("Cannot find message key for message with id = %s", msgId));
        }
        return createPiMessageData(msgData);
    }

    private AdapterFrameworkData getMsgDataByMsgId(ConnectionProperties connectionProperties, String msgId) {
        // Requests a one-element id list and takes the first result; a null or empty list yields
        // null.
        List<AdapterFrameworkData> msgDataList = adapterMessageMonitorClient.getAdapterFrameworkDataList(connectionProperties, Collections.singletonList(msgId));
        if (CollectionUtils.isEmpty(msgDataList)) {
            return null;
        }
        return msgDataList.get(0);
    }

    /**
     * Copies the monitor's JAXB data into a plain object. Every element goes through getJaxbValue,
     * so absent and nil elements both become null instead of raising.
     */
    private PiMessageData createPiMessageData(AdapterFrameworkData msgData) {
        PiMessageData piMessageData = new PiMessageData();
        piMessageData.setMessageId(getJaxbValue(msgData.getMessageID()));
        piMessageData.setReferenceId(getJaxbValue(msgData.getReferenceID()));
        piMessageData.setParentId(getJaxbValue(msgData.getParentID()));
        piMessageData.setMessageKey(getJaxbValue(msgData.getMessageKey()));
        piMessageData.setDirection(getJaxbValue(msgData.getDirection()));
        piMessageData.setQualityOfService(getJaxbValue(msgData.getQualityOfService()));
        XMLGregorianCalendar startTimeCalendar = getJaxbValue(msgData.getStartTime());
        // The XML calendar is converted to a java.util.Date; a missing start time stays null.
        piMessageData.setStartTime(startTimeCalendar != null ? startTimeCalendar.toGregorianCalendar().getTime() : null);
        piMessageData.setStatus(getJaxbValue(msgData.getStatus()));
        piMessageData.setScenarioId(getJaxbValue(msgData.getScenarioIdentifier()));
        // timesFailed is a primitive on the source, so it is copied with a cast rather than
        // unwrapped.
        piMessageData.setTimesFailed((int)msgData.getTimesFailed());

        MessageParty messageSenderParty = getJaxbValue(msgData.getSenderParty());
        // Nested values are unwrapped twice: first the party element, then its name, each guarded
        // against null.
        piMessageData.setSenderParty(messageSenderParty != null ? getJaxbValue(messageSenderParty.getName()) : null);
        piMessageData.setSenderService(getJaxbValue(msgData.getSenderName()));
        MessageInterface messageInterface = getJaxbValue(msgData.getInterface());
        piMessageData.setInterfaceName(messageInterface != null ? getJaxbValue(messageInterface.getName()) : null);
        piMessageData.setInterfaceNamespace(messageInterface != null ? getJaxbValue(messageInterface.getNamespace()) : null);
        MessageParty messageReceiverParty = getJaxbValue(msgData.getReceiverParty());
        piMessageData.setReceiverParty(messageReceiverParty != null ? getJaxbValue(messageReceiverParty.getName()) : null);
        piMessageData.setReceiverService(getJaxbValue(msgData.getReceiverName()));

        BooleanAttribute restartableElem = getJaxbValue(msgData.getRestartable());
        // Restartable defaults to false when the attribute element is absent. If the element
        // exists but its inner value is nil, it also defaults to false.
        piMessageData.setRestartable(restartableElem != null ? Boolean.TRUE.equals(getJaxbValue(restartableElem.getValue())) : false);
        BooleanAttribute cancelableElem = getJaxbValue(msgData.getCancelable());
        // Same rule as restartable: false unless the inner value is exactly Boolean.TRUE.
        piMessageData.setCancelable(cancelableElem != null ? Boolean.TRUE.equals(getJaxbValue(cancelableElem.getValue())) : false);
        return piMessageData;
    }

    /**
     * Tries two strategies in order. A scenario id match ends the search as soon as any objects
     * are found, even if no single primary object can be chosen. The channel strategy runs only
     * when there is no scenario id or no object matches it.
     */
    private void enrichMatchingIntegrationObjects(Agent agent, ProReceivedAlert proReceivedAlert) {
        // Stays false here and is only handed to the DAO lookup in the channel strategy.
        boolean batchMode = false;
        // The alert's own scenario id wins; the metadata scenario id is only a fallback.
        String scenarioId = proReceivedAlert.getScenarioId();
        if (scenarioId == null && proReceivedAlert.getMessageMetadata() != null) {
            scenarioId = proReceivedAlert.getMessageMetadata().getScenarioId();
        }
        if (scenarioId != null) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setScenarioIds(Collections.singletonList(scenarioId));
            List<IntegrationObject> foundIntegrationObjects = integrationObjectMapper.selectProObjectsByCriteria(integrationObjectSearchCriteria);
            if (!CollectionUtils.isEmpty(foundIntegrationObjects)) {

                IntegrationObject relatedIntegrationObject = selectPrimaryIntegrationObject(agent, foundIntegrationObjects);

                if (relatedIntegrationObject != null) {
                    proReceivedAlert.setRelatedIntegrationObjectType(relatedIntegrationObject.getObjectType());
                    proReceivedAlert.setRelatedIntegrationObjectName(relatedIntegrationObject.getObjectData().getTitle());
                    proReceivedAlert.setRelatedIntegrationObjectId(relatedIntegrationObject.getId());
                }
                // Returning here means a failed primary selection leaves the related fields unset
                // without trying the channel strategy.
                return;
            } else {
                log.warn(String.format(
                    "PRO Integration objects with scenarioId = '%s' were not found on agent '%s'. Organization id: %s",
                    scenarioId,
                    agent.getSystemId(),
                    agent.getOrganizationId()
                ));
            }
        }

        // Both channel service and name must be non-blank; the party may be blank and is passed
        // through to the name builder as is.
        if (StringUtils.isNotBlank(proReceivedAlert.getChannelService()) && StringUtils.isNotBlank(proReceivedAlert.getChannelName())) {
            TrackedObjectSearchCriteria channelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            channelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
            // The stored channel name is composed from party, service and channel name, so the
            // search must build the same combined form to match.
            String channelName = TrackedObject.buildNameForProCommunicationChannel(
                proReceivedAlert.getChannelParty(), proReceivedAlert.getChannelService(), proReceivedAlert.getChannelName()
            );
            channelsSearchCriteria.setObjectNames(Collections.singletonList(channelName));
            List<TrackedObject> foundChannelTrackedObjects = trackedObjectsMapper.searchByCriteria(channelsSearchCriteria);
            if (CollectionUtils.isEmpty(foundChannelTrackedObjects)) {
                log.warn(String.format(
                    "Channel Tracked object '%s' was not found on agent '%s'. Organization id: %s",
                    channelName,
                    agent.getSystemId(),
                    agent.getOrganizationId()
                ));
            } else {
                // Duplicate channel names are only logged; processing continues with the first
                // channel returned.
                if (foundChannelTrackedObjects.size() > 1) {
                    log.warn(String.format(
                        "%d channels with name '%s' were found on agent '%s' but only 1 was expected. Found channel ids: [%s]. Only the first channel will be used. Organization id: %s",
                        foundChannelTrackedObjects.size(),
                        channelName,
                        agent.getSystemId(),
                        StringUtils.join(Utils.getValuesList(foundChannelTrackedObjects, AbstractEntity::getId), ", "),
                        agent.getOrganizationId()
                    ));
                }
                // Collects the ids of tracked objects that link to this channel as their child,
                // i.e. the objects that use it.
                List<String> parentChannelObjectIds = trackedObjectsMapper.getAllParentLinksByObjectId(foundChannelTrackedObjects.get(0).getId());
                TrackedObjectSearchCriteria trackedObjectsRelatedToIntegrationObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                // Narrows those parents to the latest, non-deleted ICO and agreement versions so
                // the group ids reflect current configuration.
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT));
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setTrackedObjectIds(parentChannelObjectIds);
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setIsLastObjects(true);
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setIsDeleted(false);
                List<TrackedObject> trackedObjectsRelatedToIntegrationObjects = trackedObjectDao.searchByCriteria(trackedObjectsRelatedToIntegrationObjectsSearchCriteria, false);
                // Keyed by group id; only the key set is used afterwards, to find integration
                // objects grouped under those tracked objects.
                Map<String, TrackedObject> groupIdToFoundTrackedObjectMap = Utils.buildMapFromList(trackedObjectsRelatedToIntegrationObjects, TrackedObject::getGroupId, TrackedObject::getSelf);

                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
                integrationObjectSearchCriteria.setAgentId(agent.getId());
                // If no parent tracked objects matched, this list is empty and is still passed to
                // the search.
                integrationObjectSearchCriteria.setTrackedObjectGroupIds(new ArrayList<>(groupIdToFoundTrackedObjectMap.keySet()));
                List<IntegrationObject> foundIntegrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
                if (!CollectionUtils.isEmpty(foundIntegrationObjects)) {

                    // Receiver agreements may be among the results, but the selection below only
                    // picks a sender agreement or an ICO.
                    IntegrationObject relatedIntegrationObject = selectPrimaryIntegrationObject(agent, foundIntegrationObjects);

                    if (relatedIntegrationObject != null) {
                        proReceivedAlert.setRelatedIntegrationObjectType(relatedIntegrationObject.getObjectType());
                        proReceivedAlert.setRelatedIntegrationObjectName(relatedIntegrationObject.getObjectData().getTitle());
                        proReceivedAlert.setRelatedIntegrationObjectId(relatedIntegrationObject.getId());
                    }
                } else {
                    log.warn(String.format(
                        "PRO Integration objects were not found by tracked object group ids [%s] on agent '%s'. Organization id: %s",
                        StringUtils.join(groupIdToFoundTrackedObjectMap.keySet(), ", "),
                        agent.getSystemId(),
                        agent.getOrganizationId()
                    ));
                }
            }
        }
    }

    /**
     * Groups the objects by type and picks by priority: sender agreement first, ICO second,
     * anything else gives null. The chosen type must contain exactly one object. Example: two
     * sender agreements and one ICO give null, because the ICO is never considered once sender
     * agreements exist; one sender agreement and three ICOs give that sender agreement.
     */
    private IntegrationObject selectPrimaryIntegrationObject(Agent agent, List<IntegrationObject> integrationObjects) {
        Map<IntegrationObjectType, List<IntegrationObject>> integrationObjectsPerTypeMap = Utils.buildMultiValueMapFromList(
                integrationObjects,
                IntegrationObject::getObjectType,
                IntegrationObject::getSelf
        );
        if (integrationObjectsPerTypeMap.containsKey(IntegrationObjectType.SENDER_AGREEMENT)) {
            // sender agreement type has a higher priority than integrated configuration
            if (integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).size() != 1) {
                List<String> integrationObjectNames = new ArrayList<>();
                // Titles are gathered only to list the ambiguous candidates in the warning.
                integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).forEach(integrationObject -> integrationObjectNames.add(integrationObject.getObjectData().getTitle()));

                log.warn(String.format(
                        "Couldn't determine a primary integration object during enriching related integration object data for received PRO alert. Multiple (%d) sender endpoints " +
                                "(sender agreements) were found but only one was expected. Agent: %s. List of found sender agreements:\n%s",
                        integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).size(),
                        agent.getSystemId(),
                        StringUtils.join(integrationObjectNames, ",\n")
                ));
                return null;
            } else {
                return integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).get(0);
            }
        } else if (integrationObjectsPerTypeMap.containsKey(IntegrationObjectType.ICO)) {
            // Reached only when there is no sender agreement at all.
            if (integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).size() != 1) {
                List<String> integrationObjectNames = new ArrayList<>();
                integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).forEach(integrationObject -> integrationObjectNames.add(integrationObject.getObjectData().getTitle()));

                log.warn(String.format(
                        "Couldn't determine a primary integration object during enriching related integration object data for received PRO alert. Multiple (%d) sender endpoints " +
                                "(integrated configurations) were found but only one was expected. Agent: %s. List of found integrated configurations:\n%s",
                        integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).size(),
                        agent.getSystemId(),
                        StringUtils.join(integrationObjectNames, ",\n")
                ));
                return null;
            } else {
                return integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the payload as UTF-8 bytes, or null when the key is blank or the monitor returns
     * nothing. Exceptions are not caught here; they reach the catch in enrichMessagePayload.
     */
    private byte[] getPayloadFromBytes(Agent agent, String messageKey) {
        if (StringUtils.isBlank(messageKey)) {
            log.warn(String.format("Payload lookup is skipped because message key is empty. Agent: %s, organization: %s.", agent.getSystemId(), agent.getOrganizationId()));
            return null;
        }

        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        byte[] messageBytesResponse = adapterMessageMonitorClient.getMessageBytes(connectionProperties, messageKey);
        if (messageBytesResponse == null) {
            log.warn(String.format("Cannot find message payload for message with key = %s. Agent: %s, organization: %s.", messageKey, agent.getSystemId(), agent.getOrganizationId()));
            return null;
        }
        // The monitor returns Base64-encoded text, so it is decoded before the message content is
        // read as UTF-8.
        byte[] decode = Base64.getDecoder().decode(messageBytesResponse);
        // The decoded message is parsed to extract only the payload part, which is then re-encoded
        // as UTF-8 bytes.
        String piMsgPayload = PiAlertPayloadParser.getPayload(new String(decode, StandardCharsets.UTF_8));
        return piMsgPayload.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Treats an absent element and an element marked nil the same way, returning null for both, so
     * callers need only one null check.
     */
    private <T> T getJaxbValue(JAXBElement<T> element) {
        if (element == null) {
            return null;
        } else if (element.isNil()) {
            return null;
        }
        return element.getValue();
    }

}
