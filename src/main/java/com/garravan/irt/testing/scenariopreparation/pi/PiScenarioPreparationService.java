/*
 * Applies module changes to PI communication channels from a Camel route. Each request in the body
 * names an agent, a tracked channel and an operation. The channel's XML is read from the
 * Integration Directory, and a ProcessStep for the module is added to or removed from its
 * ModuleProcess. The edited channel is then changed, activated and audited. Outcomes and
 * per-request errors go into the ScenarioPreparationResult stored under the request id in a
 * Hazelcast map, which is marked finished and written back once every request has been tried. The
 * DOM helpers at the end match direct children by local name and create elements in the parent's
 * namespace and prefix.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.client.CommunicationChannelClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationRouter;
import com.garravan.irt.testing.scenariopreparation.pi.audit.PiScenarioPreparationAuditProcessor;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies scenario changes (the Garravan module and the SAP log module on PI channels) requested
 * through the scenario preparation route to the channels in the PI Integration Directory, and
 * writes what was done and what failed into the shared result.
 */
@Slf4j
@Service("piScenarioPreparationService")
@RequiredArgsConstructor
public class PiScenarioPreparationService {

    /**
     * Matched against the trimmed ModuleName text of existing steps; the part after the last slash
     * also becomes the ParameterGroup of a step this class adds.
     */
    static final String GARRAVAN_MODULE_NAME = "localejbs/GarravanAgentComponent/RecordingModule";
    static final String SAP_LOG_MODULE_NAME = "AF_Modules/MessageLoggerBean";
    private static final String MODULE_TYPE = "Local Enterprise Bean";

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final CommunicationChannelClient communicationChannelClient;
    private final PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor;
    private final HazelcastInstance hazelcastInstance;

    public void processScenarioUpdateRequests(
        @Body ScenarioUpdateRequestList scenarioUpdateRequests,
        @Header(ScenarioPreparationRouter.REQUEST_ID_HEADER) String requestId,
        @Header(ScenarioPreparationRouter.ORGANIZATION_ID_HEADER) String organizationId,
        @Header(ScenarioPreparationRouter.USER_TECHNICAL_ID_HEADER) String currentUserTechnicalId
    ) {
        // The result must already be stored under requestId when this runs; the entries edited
        // below reach the shared map only through the put at the end.
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        for (ScenarioUpdateRequest scenarioUpdateRequest : scenarioUpdateRequests) {
            // Label for logs and errors, e.g. "<title> of channel C1 (integration object IO1)"; a
            // null operation type prints as null here and then makes the switch in
            // applyChannelUpdate throw, which the catch records.
            String item = String.format("%s of channel %s (integration object %s)",
                scenarioUpdateRequest.getOperationType() != null ? scenarioUpdateRequest.getOperationType().getTitle() : null,
                scenarioUpdateRequest.getChannelId(),
                scenarioUpdateRequest.getIntegrationObjectId()
            );
            // Each request is handled on its own: any exception is logged and stored as "label:
            // message" in the errors, and the loop goes on, so changes applied for earlier
            // requests stay applied.
            try {
                scenarioPreparationResult.getAppliedChanges().add(applyChannelUpdate(scenarioUpdateRequest, organizationId, currentUserTechnicalId));
            } catch (Exception ex) {
                log.warn("{} failed", item, ex);
                scenarioPreparationResult.getErrors().add(String.format("%s: %s", item, ex.getMessage()));
            }
        }
        // Set only after all requests were tried, so a reader that sees finished can treat the
        // applied changes and errors as complete.
        scenarioPreparationResult.setFinished(true);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * The channel is read from the Integration Directory, its module process changed and the
     * channel activated; a channel that already is as requested stays untouched.
     */
    private String applyChannelUpdate(ScenarioUpdateRequest scenarioUpdateRequest, String organizationId, String currentUserTechnicalId) {
        // Both lookups are scoped to the organization from the route header, so ids of another
        // organization read as not found.
        Agent agent = agentDao.getByIdAndOrganizationId(scenarioUpdateRequest.getAgentId(), organizationId, false);
        if (agent == null) {
            throw new IllegalArgumentException(String.format("agent %s wasn't found", scenarioUpdateRequest.getAgentId()));
        }
        TrackedObject channel = trackedObjectDao.getByIdAndOrganizationId(scenarioUpdateRequest.getChannelId(), organizationId);
        if (channel == null) {
            throw new IllegalArgumentException(String.format("channel %s wasn't found", scenarioUpdateRequest.getChannelId()));
        }
        ScenarioUpdateRequest.OperationType operationType = scenarioUpdateRequest.getOperationType();
        // Only the four module operations pass; the ADDED and REMOVED operations of each module
        // share a module name and differ only in the add flag below.
        String moduleName = switch (operationType) {
            case GARRAVAN_MODULE_ADDED, GARRAVAN_MODULE_REMOVED -> GARRAVAN_MODULE_NAME;
            case SAP_LOG_MODULE_ADDED, SAP_LOG_MODULE_REMOVED -> SAP_LOG_MODULE_NAME;
            default -> throw new IllegalArgumentException(operationType.getTitle() + " is no change of a channel's modules");
        };
        // The tracked channel's name holds the three ID parts separated by '|';
        // splitPreserveAllTokens keeps empty parts, so "|S|C" gives ["", "S", "C"] with positions
        // intact, while a name with fewer than two separators leaves too few parts and the
        // indexing throws.
        String[] nameParts = StringUtils.splitPreserveAllTokens(channel.getName(), '|');
        CommunicationChannelID channelId = new CommunicationChannelID(nameParts[0], nameParts[1], nameParts[2]);
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        // The returned element is edited in place by addModule or removeModule and then sent back
        // as a whole.
        Element communicationChannel = communicationChannelClient.readChannel(connectionProperties, channelId);
        boolean add = operationType == ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_ADDED || operationType == ScenarioUpdateRequest.OperationType.SAP_LOG_MODULE_ADDED;
        // Both helpers return false when the XML already matches the request; then nothing is
        // written, activated or audited, and the message saying so still counts as an applied
        // change.
        if (!(add ? addModule(communicationChannel, moduleName) : removeModule(communicationChannel, moduleName))) {
            return String.format("Channel %s of agent %s already is as requested: %s", channelId, agent.getSystemId(), operationType.getTitle());
        }
        // The activation text combines the operation title and channel id; the audit entry is
        // registered only after this call returns.
        communicationChannelClient.changeAndActivate(connectionProperties, communicationChannel, String.format("%s (%s)", operationType.getTitle(), channelId));
        piScenarioPreparationAuditProcessor.registerChannelUpdate(operationType, channelId, agent, currentUserTechnicalId);
        return String.format("Channel %s of agent %s: %s", channelId, agent.getSystemId(), operationType.getTitle());
    }

    /**
     * The module goes before the channel's last step, which calls the adapter itself.
     */
    private static boolean addModule(Element communicationChannel, String moduleName) {
        Element moduleProcess = child(communicationChannel, "ModuleProcess");
        if (moduleProcess == null) {
            moduleProcess = appendElement(communicationChannel, "ModuleProcess", null);
        }
        // Taken before the new step is appended, so it lists only existing steps and its last
        // element is the step to insert before.
        List<Element> steps = children(moduleProcess, "ProcessStep");
        if (steps.stream().anyMatch(step -> moduleName.equals(text(step, "ModuleName")))) {
            return false;
        }
        Element step = appendElement(moduleProcess, "ProcessStep", null);
        appendElement(step, "ModuleName", moduleName);
        appendElement(step, "ModuleType", MODULE_TYPE);
        // E.g. "AF_Modules/MessageLoggerBean" gives the parameter group "MessageLoggerBean".
        appendElement(step, "ParameterGroup", StringUtils.substringAfterLast(moduleName, "/"));
        // insertBefore moves the already appended step, turning steps [A, B] into [A, new, B];
        // with no earlier steps it stays the only one.
        if (!steps.isEmpty()) {
            moduleProcess.insertBefore(step, steps.get(steps.size() - 1));
        }
        return true;
    }

    private static boolean removeModule(Element communicationChannel, String moduleName) {
        Element moduleProcess = child(communicationChannel, "ModuleProcess");
        // Every step naming the module is removed, so duplicates disappear together and the result
        // is true if at least one was removed.
        List<Element> steps = moduleProcess == null ? List.of()
            : children(moduleProcess, "ProcessStep").stream().filter(step -> moduleName.equals(text(step, "ModuleName"))).toList();
        steps.forEach(moduleProcess::removeChild);
        return !steps.isEmpty();
    }

    private static Element appendElement(Element parent, String localName, String text) {
        Document document = parent.getOwnerDocument();
        // Under a prefixed parent such as p:ModuleProcess the new element becomes p:ProcessStep in
        // the same namespace, which children() then finds by its local name.
        Element element = document.createElementNS(parent.getNamespaceURI(), parent.getPrefix() != null ? parent.getPrefix() + ":" + localName : localName);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static Element child(Element parent, String localName) {
        List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are scanned, and the local name is compared regardless of
            // prefix.
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                children.add(element);
            }
        }
        return children;
    }

    private static String text(Element parent, String localName) {
        Element child = child(parent, localName);
        // Null for a step without ModuleName, which then never equals a module name.
        return child != null ? child.getTextContent().trim() : null;
    }
}
