/*
 * Reads and rewrites integration-flow packages: BPMN XML models (.iflw), parsed through the
 * Camunda model API, and the zip bundles that hold them. parseIFlow walks the start events of
 * primary processes to build sender metadata, walks receiver message flows to build receiver
 * metadata, and walks end events to collect finishing step ids, returning all of them as
 * ParsedIFlowData. The bundle methods stream each zip entry into a new zip, edit the .iflw, .mmap,
 * MANIFEST.MF, .project or named resource entries on the way, and store the new bytes on the
 * IFlowModel. During a rewrite one IFlowModelParsingData carries state across steps whose order
 * matters: sender rewriting fills the address maps and oldUrlToNewUrl, link detection reads those
 * maps, and the receiver address update then reads oldUrlToNewUrl. Adapter settings live in
 * extension "property" elements whose first DOM child holds the key and whose second holds the
 * value.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.Assert;
import com.garravan.commons.Function;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.GroovyCallActivity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.XsltMappingCallActivity;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.util.Java8ManifestWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ErrorEventDefinition;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;
import org.camunda.bpm.model.xml.ModelInstance;
import org.camunda.bpm.model.xml.instance.DomElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

@Slf4j
public class IFlowModelParser {

    /**
     * Uses an exact, case-sensitive match against six sender adapter types, so null or "HTTP" (the
     * receiver type) gives false. Callers use it to decide whether a flow keeps its adapter and
     * only has its address edited, or is rebuilt from scratch.
     */
    public static boolean isComponentTypeSimple(String componentType) {
        return Arrays.asList("HTTPS", "SOAP", "ProcessDirect", "IDOC", "JMS", "XI").contains(componentType);
    }

    /**
     * Builds the parse result with the model left unchanged. It works in passes: senders per
     * primary process, then receivers over all message flows, then links between internal
     * processes, then finishing steps, then step names and Send steps.
     */
    public static ParsedIFlowData parseIFlow(byte[] bpmnModelXml, String iFlowTechnicalName) {
        log.debug("#parseIFlow: iFlowTechnicalName={}", iFlowTechnicalName);
        try {
            // The check sits inside the try, so a null model also leaves as an
            // ApplicationModelException carrying the iFlow name.
            if (bpmnModelXml == null) {
                throw new IllegalArgumentException(String.format("BPMN model of IFlow %s is empty", iFlowTechnicalName));
            }
            IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
            IFlowModelParsingData iFlowModelParsingData = new IFlowModelParsingData();

            // Only processes without a "processType" property are entry points. Local processes
            // are reached later only through call activities in collectFinishingModelStepIds.
            List<org.camunda.bpm.model.bpmn.instance.Process> processes = ListUtils.select(
                iflowBpmnModelInstance.getModelInstance().getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class),
                IFlowModelParser::isPrimaryProcess
            );

            // Both collections are shared by every call of collectFinishingModelStepIds for this
            // model. The set stops a process reached from several call activities from being
            // collected twice.
            Map<String, List<String>> endEventIdToLastLoggedStepIds = new HashMap<>();
            Set<String> processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds = new HashSet<>();

            for (org.camunda.bpm.model.bpmn.instance.Process process : processes) {
                for (StartEvent startEvent : process.getChildElementsByType(StartEvent.class)) {

                    // Computed before the branch so that NotStandard senders and message senders
                    // both carry the ids of their process's flow elements and outgoing message
                    // flows.
                    List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());

                    // Start events without a message definition, for example timer starts, get a
                    // NotStandard sender. The empty properties map leaves the component type null
                    // inside buildSenderMetadata, so no URL is set before the type is overwritten
                    // below.
                    if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(MessageEventDefinition.class))) {
                        SenderMetadata senderMetadata = buildSenderMetadata(
                            iFlowTechnicalName,
                            startEvent.getId(),
                            Collections.emptyMap(),
                            startEvent.getName(),
                            process.getId()
                        );
                        senderMetadata.setComponentType("NotStandard");
                        senderMetadata.setInitialComponentType("NotStandard");
                        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
                        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                        continue;
                    }

                    // A message start event with no incoming message flow gives no sender metadata
                    // at all, unlike the NotStandard case above.
                    MessageFlow messageFlow = getMessageFlowByTargetRefId(startEvent.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());

                    if (messageFlow == null) {
                        log.debug("Couldn't find message flow for iflow {} and start event {}", iFlowTechnicalName, startEvent.getId());
                        continue;
                    }

                    Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);

                    // The flow's source is read as a Participant, and the sender takes that
                    // participant's name rather than the start event's.
                    Participant senderParticipant = iflowBpmnModelInstance.getModelInstance().getModelElementById(messageFlow.getSource().getId());
                    SenderMetadata senderMetadata = buildSenderMetadata(
                        iFlowTechnicalName,
                        startEvent.getId(),
                        extensionPropertiesMap,
                        senderParticipant.getName(),
                        process.getId()
                    );
                    // The adapter type read from the model is kept apart from componentType, which
                    // rewriting code may change later.
                    senderMetadata.setInitialComponentType(senderMetadata.getComponentType());

                    // Only ProcessDirect and JMS senders are indexed by address or queue name,
                    // because an end event of another process can target only these two by name.
                    // Other types fall through the switch with no effect. On a duplicate address
                    // the later start event replaces the earlier one.
                    switch (senderMetadata.getComponentType()) {
                        case "ProcessDirect":
                            iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().put(senderMetadata.getUrl(), senderMetadata);
                            break;
                        case "JMS":
                            iFlowModelParsingData.getQueueNameToSenderMetadataMap().put(senderMetadata.getUrl(), senderMetadata);
                            break;
                    }

                    iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                    senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
                    senderMetadata.getIdsRelatedToThisProcess().add(messageFlow.getId());
                }

                // Runs once per primary process after its start events are handled. It also covers
                // that process's direct subprocesses and any local processes that call activities
                // lead to.
                collectFinishingModelStepIds(endEventIdToLastLoggedStepIds, iflowBpmnModelInstance, process, processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds);
            }

            // Second pass: receivers are taken from every message flow in the model, not only
            // those of primary processes.
            for (MessageFlow messageFlow : iflowBpmnModelInstance.getMessageFlows()) {
                // getExtensionPropertiesMap reads the extension elements without a null check, so
                // flows without them must be skipped first.
                if (messageFlow.getExtensionElements() == null) {
                    log.debug("Couldn't find extension elements for iflow {} and message flow id {}", iFlowTechnicalName, messageFlow.getId());
                    continue;
                }
                Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);

                String direction = extensionPropertiesMap.get("direction");
                // Only an exact "Receiver" direction counts. Sender flows were handled in the
                // start-event loop, and flows with no direction are ignored.
                if (!"Receiver".equals(direction)) {
                    continue;
                }

                ReceiverMetadata receiverMetadata = buildReceiverMetadata(extensionPropertiesMap);
                iFlowModelParsingData.getReceiverMetadataList().add(receiverMetadata);
            }

            // Must run after every sender is registered, because it resolves both ends of an
            // internal link through the maps filled above.
            enrichSenderMetadataWithInfoAboutLinkBetweenInternalProcesses(iFlowModelParsingData, iflowBpmnModelInstance);

            List<SenderMetadata> senderMetadataList = new ArrayList<>(iFlowModelParsingData.getStartEventIdToSenderMetadataMap().values());

            // Removes the end events of processes that pass their message to another process of
            // the same iFlow, and flattens the remaining step ids into one list.
            List<String> finishingStepIds = filterFinishingStepIds(iflowBpmnModelInstance, iFlowModelParsingData, endEventIdToLastLoggedStepIds);

            // Ids of flow nodes and message flows share one map. A step without a name is stored
            // with a null value.
            Map<String, String> modelStepIdToName = new HashMap<>();
            List<String> sendStepIds = new ArrayList<>();
            Collection<FlowNode> flowNodes = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(FlowNode.class);
            for (FlowNode flowNode : flowNodes) {
                modelStepIdToName.put(flowNode.getId(), flowNode.getName());
                // Only service tasks whose "activityType" property is "Send" are collected. Tasks
                // without extension elements are skipped so getParameterByName is never called on
                // null.
                if (flowNode instanceof ServiceTask serviceTask && serviceTask.getExtensionElements() != null) {
                    String activityType = getParameterByName(serviceTask.getExtensionElements(), "activityType");
                    if ("Send".equals(activityType)) {
                        sendStepIds.add(serviceTask.getId());
                    }
                }
            }

            Collection<MessageFlow> messageFlows = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(MessageFlow.class);
            for (MessageFlow messageFlow : messageFlows) {
                modelStepIdToName.put(messageFlow.getId(), messageFlow.getName());
            }

            boolean hasParallelMulticastAndNotUpdatedManuallyYet = isHasParallelMulticastAndNotUpdatedManuallyYet(iflowBpmnModelInstance);

            return new ParsedIFlowData(
                    senderMetadataList,
                    iFlowModelParsingData.getReceiverMetadataList(),
                    finishingStepIds,
                    modelStepIdToName,
                    sendStepIds,
                    hasParallelMulticastAndNotUpdatedManuallyYet
            );
        } catch (Exception ex) {
            // Each failure inside the try, from the null check to model building, is wrapped with
            // the technical name and the cause's message.
            throw new ApplicationModelException(
                String.format("Couldn't extract sender metadata for IFlow %s: %s", iFlowTechnicalName, ex.getMessage()),
                ex
            );
        }
    }

    /**
     * Copies the bundle entry by entry into a new zip. The .iflw model is renamed and its
     * sender/receiver side rewritten, mapping references are updated in .mmap files, and the
     * manifest and .project file get the new names. The same IFlowModel instance is changed and
     * returned.
     */
    public static IFlowModel replacePartsOfIFlowIfNeeds(
        IFlowModel iFlowModel,
        IFlowModelReplacementParameters iFlowModelReplacementParameters
    ) {
        log.debug("#replacePartsOfIFlowIfNeeds: iFlowModel={}, iFlowModelReplacementParameters={}", iFlowModel, iFlowModelReplacementParameters);
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            // Each entry is read in full from zipIn, or skipped by closeEntry, before getNextEntry
            // moves on. ZipInputStream allows only this sequential access.
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith(".iflw")) {
                    // Example: "a/b/Order_In.iflw" gives "Order_In". With new name "Order_Test"
                    // the target becomes "a/b/Order_Test.iflw". String.replace swaps every
                    // occurrence in the path, including one in a folder name.
                    String sourceIflowBpmnModelFileNameWithoutExtension = StringUtils.substringAfterLast(sourceFileName, "/").replace(".iflw", "");
                    String targetFileName = sourceFileName.replace(sourceIflowBpmnModelFileNameWithoutExtension, iFlowModelReplacementParameters.getNewTechnicalName());
                    // IOUtils.toByteArray stops at the end of the current entry, because
                    // ZipInputStream reports end-of-stream per entry.
                    byte[] targetIFlowBpmnModel = IOUtils.toByteArray(zipIn);
                    // Returns the input bytes unchanged when no sender or ProcessDirect/JMS
                    // receiver was handled, and otherwise the re-serialized model. As a side
                    // effect it also stores the new sender list on iFlowModel.
                    targetIFlowBpmnModel = updateSenderAndReceiverSideIfNeeds(iFlowModel, targetIFlowBpmnModel, iFlowModelReplacementParameters);
                    zipOut.putNextEntry(new ZipEntry(targetFileName));
                    zipOut.write(targetIFlowBpmnModel);
                } else if (sourceFileName.endsWith(".mmap")) {
                    byte[] targetMessageMappingModel = IOUtils.toByteArray(zipIn);
                    targetMessageMappingModel = CpiObjectModel.updateFunctionLibraryReferencesInMessageMappingIfNeeds(targetMessageMappingModel, iFlowModelReplacementParameters.getReferenceResourcesReplacementInfoList());
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetMessageMappingModel);
                } else if (sourceFileName.endsWith("MANIFEST.MF")) {
                    // The manifest is parsed from the current entry before the output entry is
                    // opened. Its names are replaced, then its resource references, and then it is
                    // written back in manifest format.
                    Manifest manifest = parseManifestFile(zipIn);
                    CpiObjectModel.replacePartsOfCpiObjectInManifest(
                        manifest,
                        iFlowModelReplacementParameters.getNewTechnicalName(),
                        iFlowModelReplacementParameters.getNewDisplayedName(),
                        iFlowModelReplacementParameters.getOldTechnicalName()
                    );
                    iFlowModel.replaceResourcesInfoInManifest(manifest, iFlowModelReplacementParameters.getReferenceResourcesReplacementInfoList());
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.equals(".project")) {
                    CpiObjectModel.replacePartsOfCpiObjectInProjectFile(
                        zipIn,
                        iFlowModelReplacementParameters.getOldTechnicalName(),
                        iFlowModelReplacementParameters.getNewTechnicalName(),
                        zipOut,
                        sourceFileName
                    );
                } else {
                    // Entries of any other kind are copied byte for byte under the same name.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                // Both entries are closed before moving on, so the next putNextEntry starts a
                // fresh output entry.
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip's central directory without closing baos. Reading baos before
            // this would give an incomplete archive.
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
            return iFlowModel;
        } catch (Exception ex) {
            log.error("Error occurred while replacing sender side by HTTPS adapter: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing sender side by HTTPS adapter: " + ex.getMessage(), ex);
        }
    }

    /**
     * Changes only the manifest: its main bundle-type attribute is set to "IntegrationFlow", and
     * every other entry is copied unchanged. The model is updated in place.
     */
    public static void transformRestOrSoapApiToIFlow(IFlowModel iFlowModel) {
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith("MANIFEST.MF")) {
                    Manifest manifest = parseManifestFile(zipIn);
                    Attributes mainAttributes = manifest.getMainAttributes();
                    // Attributes.put replaces an existing value, so the result is the same whether
                    // or not the attribute was present.
                    mainAttributes.put(new Attributes.Name("SAP-BundleType"), "IntegrationFlow");
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while transforming to IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while transforming to IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Every entry whose path ends with resourceName gets newPayload in place of its content. The
     * old bytes of that entry are never read, and zipIn.closeEntry skips over them.
     */
    public static void replaceResource(IFlowModel iFlowModel, String resourceName, byte[] newPayload) {
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith(resourceName)) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(newPayload);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Renames a resource inside the bundle and updates the text references to it. Entries whose
     * path ends with the old name are renamed with their bytes untouched. .iflw files, and for
     * scripts also .mmap files, have the name replaced in their text.
     */
    public static void renameResource(
            IFlowModel iFlowModel,
            TrackedObjectType resourceObjectType,
            String oldResourceName,
            String newResourceName
    ) {
        log.debug(
                "#renameResource, resourceObjectType = {}, oldResourceName = {}, newResourceName = {}",
                resourceObjectType, oldResourceName, newResourceName
        );

        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");

        // Mapping references inside the model text are matched by the name without extension. The
        // two stripped names are computed once, outside the entry loop.
        String oldResourceNameWithoutExtension = TrackedObject.extractNameWithoutExtension(oldResourceName);
        String newResourceNameWithoutExtension = TrackedObject.extractNameWithoutExtension(newResourceName);

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith(oldResourceName)) {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName.replace(oldResourceName, newResourceName)));
                    zipOut.write(entry);
                } else if (sourceFileName.endsWith(".iflw") || (TrackedObjectType.SCRIPT.equals(resourceObjectType) && sourceFileName.endsWith(".mmap"))) {
                    // The entry is decoded as UTF-8, changed by a plain substring replace of every
                    // occurrence, and encoded back as UTF-8.
                    String bpmnModel = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    if (TrackedObjectType.MAPPING.equals(resourceObjectType)) {
                        bpmnModel = bpmnModel.replace(oldResourceNameWithoutExtension, newResourceNameWithoutExtension);
                    } else {
                        bpmnModel = bpmnModel.replace(oldResourceName, newResourceName);
                    }
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(bpmnModel.getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Applies only the resource replacement infos to the model, without opening the bundle, and
     * returns the same instance.
     */
    public static IFlowModel replaceResourcesInfoInManifestIfNeeds(
        IFlowModel iFlowModel,
        IFlowModelReplacementParameters iFlowModelReplacementParameters
    ) {
        log.debug("#replaceResourcesInfoInManifest(IFlowModel iFlowModel, IFlowModelReplacementParameters iFlowModelReplacementParameters): {}, {}",
                iFlowModel, iFlowModelReplacementParameters);
        iFlowModel.replaceResourcesInfoIfNeeds(iFlowModelReplacementParameters.getReferenceResourcesReplacementInfoList());
        return iFlowModel;
    }

    /**
     * Maps each message flow id to its sender or queue address, as extracted by
     * getUrlFromMessageFlow. Flows with no such address are left out, so the map may be smaller
     * than the number of flows. The result has the shape that messageFlowIdToSourceUrlMap holds.
     */
    public static Map<String, String> parseMessageFlowIdToUrlMap(byte[] bpmnModelXml) {
        log.debug("#parseMessageFlowIdToUrlMap(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        Map<String, String> messageFlowIdToUrlMap = new HashMap<>();
        iflowBpmnModelInstance.getMessageFlows().forEach(messageFlow -> {
            Optional<String> url = getUrlFromMessageFlow(messageFlow);
            url.ifPresent(value -> messageFlowIdToUrlMap.put(messageFlow.getId(), value));
        });
        return messageFlowIdToUrlMap;
    }

    /**
     * Lists call activities whose "subActivityType" is "GroovyScript", with script and function
     * names. The three properties can come in any order because all are gathered before the check
     * at the end.
     */
    public static List<GroovyCallActivity> getGroovyScriptCallActivityIds(byte[] bpmnModelXml) {
        log.debug("#getGroovyScriptCallActivityIds(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        List<GroovyCallActivity> groovyScriptCallActivities = new ArrayList<>();
        for (CallActivity callActivity : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(CallActivity.class)) {
            String callActivityId = null;
            String scriptName = null;
            String methodName = "processData";
            for (ModelElementInstance extensionPropertyElement : callActivity.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(extensionPropertyElement);
                String extensionPropertyValue = getExtensionPropertyValue(extensionPropertyElement);
                if ("subActivityType".equals(extensionPropertyKey) && "GroovyScript".equals(extensionPropertyValue)) {
                    callActivityId = callActivity.getId();
                } else if ("script".equals(extensionPropertyKey)) {
                    // Keeps the text before the first dot: "Transform.groovy" gives "Transform",
                    // and "a.b.groovy" gives "a".
                    scriptName = extensionPropertyValue.split("\\.")[0];
                } else if ("scriptFunction".equals(extensionPropertyKey) && StringUtils.isNotBlank(extensionPropertyValue)) {
                    // A blank "scriptFunction" keeps the default "processData" set above.
                    methodName = extensionPropertyValue;
                }
            }
            // A call activity with a "script" property but another sub-activity type is dropped.
            if (callActivityId != null) {
                groovyScriptCallActivities.add(new GroovyCallActivity(callActivityId, scriptName, methodName));
            }
        }
        return groovyScriptCallActivities;
    }

    /**
     * Same scan as for Groovy scripts, matching "XSLTMapping". The mapping name stays null when
     * the activity has no "mappingname" property.
     */
    public static List<XsltMappingCallActivity> getXsltMappingCallActivities(byte[] bpmnModelXml) {
        log.debug("#getXsltMappingCallActivities(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        List<XsltMappingCallActivity> xsltMappingCallActivities = new ArrayList<>();
        for (CallActivity callActivity : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(CallActivity.class)) {
            String callActivityId = null;
            String xsltMappingName = null;
            for (ModelElementInstance extensionPropertyElement : callActivity.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(extensionPropertyElement);
                String extensionPropertyValue = getExtensionPropertyValue(extensionPropertyElement);
                if ("subActivityType".equals(extensionPropertyKey) && "XSLTMapping".equals(extensionPropertyValue)) {
                    callActivityId = callActivity.getId();
                } else if ("mappingname".equals(extensionPropertyKey)) {
                    xsltMappingName = extensionPropertyValue;
                }
            }
            if (callActivityId != null) {
                xsltMappingCallActivities.add(new XsltMappingCallActivity(callActivityId, xsltMappingName));
            }
        }
        return xsltMappingCallActivities;
    }

    /**
     * A process is primary when it has no extension elements, or when no "processType" property
     * carries a value. A "processType" key with an empty value element still counts as absent,
     * because getParameterByName skips null values.
     */
    private static boolean isPrimaryProcess(org.camunda.bpm.model.bpmn.instance.Process process) {
        return process.getExtensionElements() == null
                || getParameterByName(process.getExtensionElements(), "processType") == null;
    }

    /**
     * Records the process as visited before descending, so call activities that lead back to it,
     * even through a cycle, stop here. It then handles the process's own end events and those of
     * its direct child subprocesses.
     */
    private static void collectFinishingModelStepIds(
            Map<String, List<String>> endEventIdToLastLoggedStepIds,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            org.camunda.bpm.model.bpmn.instance.Process process,
            Set<String> processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
    ) {
        if (processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds.contains(process.getId())) {
            return;
        }
        processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds.add(process.getId());

        collectFinishingModelStepIdsForProcess(
                endEventIdToLastLoggedStepIds,
                iflowBpmnModelInstance,
                process,
                processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
        );

        for (SubProcess subProcess : process.getChildElementsByType(SubProcess.class)) {
            collectFinishingModelStepIdsForSubprocess(
                    endEventIdToLastLoggedStepIds,
                    iflowBpmnModelInstance,
                    subProcess,
                    processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
            );
        }
    }

    private static void collectFinishingModelStepIdsForProcess(
            Map<String, List<String>> endEventIdToLastLoggedStepIds,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            org.camunda.bpm.model.bpmn.instance.Process process,
            Set<String> processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
    ) {
        // Message and error end events record their outgoing message flow id, or their own id when
        // they have none. Other end events take their finishing steps from their predecessors.
        for (EndEvent endEvent : process.getChildElementsByType(EndEvent.class)) {
            // computeIfAbsent creates an entry even when nothing gets added.
            // collectFinishingModelStepIdsFromEndEventPredecessors relies on this, because it
            // reads the entry with a plain get.
            List<String> lastLoggedStepIds = endEventIdToLastLoggedStepIds.computeIfAbsent(endEvent.getId(), k -> new ArrayList<>());

            if (CollectionUtils.isNotEmpty(endEvent.getChildElementsByType(MessageEventDefinition.class))
                    || CollectionUtils.isNotEmpty(endEvent.getChildElementsByType(ErrorEventDefinition.class))
            ) {
                MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
                if (messageFlow != null) {
                    lastLoggedStepIds.add(messageFlow.getId());
                } else {
                    lastLoggedStepIds.add(endEvent.getId());
                }
            } else {
                collectFinishingModelStepIdsFromEndEventPredecessors(
                        endEventIdToLastLoggedStepIds,
                        iflowBpmnModelInstance,
                        endEvent,
                        processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
                );
            }
        }
    }

    private static void collectFinishingModelStepIdsForSubprocess(
            Map<String, List<String>> endEventIdToLastLoggedStepIds,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            SubProcess subProcess,
            Set<String> processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
    ) {
        // Unlike the process variant, only message end events are handled directly here. Error end
        // events in a subprocess go through their predecessors.
        for (EndEvent endEvent : subProcess.getChildElementsByType(EndEvent.class)) {
            List<String> lastLoggedStepIds = endEventIdToLastLoggedStepIds.computeIfAbsent(endEvent.getId(), k -> new ArrayList<>());

            if (CollectionUtils.isNotEmpty(endEvent.getChildElementsByType(MessageEventDefinition.class))) {
                MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
                if (messageFlow != null) {
                    lastLoggedStepIds.add(messageFlow.getId());
                } else {
                    lastLoggedStepIds.add(endEvent.getId());
                    // No message flow leaves this end event,
                    // so the finishing steps of the processes called right before it are collected too
                    List<FlowNode> endEventPredecessors = getEndEventPredecessors(iflowBpmnModelInstance, endEvent);
                    for (FlowNode endEventPredecessor : endEventPredecessors) {
                        if (endEventPredecessor instanceof CallActivity) {
                            String processId = getProcessId((CallActivity) endEventPredecessor);
                            if (StringUtils.isNotEmpty(processId)) {
                                org.camunda.bpm.model.bpmn.instance.Process localProcess = iflowBpmnModelInstance.getModelInstance()
                                        .getModelElementById(processId);
                                collectFinishingModelStepIds(
                                        endEventIdToLastLoggedStepIds,
                                        iflowBpmnModelInstance,
                                        localProcess,
                                        processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
                                );
                            }
                        }
                    }
                }
            } else {
                collectFinishingModelStepIdsFromEndEventPredecessors(
                        endEventIdToLastLoggedStepIds,
                        iflowBpmnModelInstance,
                        endEvent,
                        processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
                );
            }
        }
    }

    /**
     * Precondition: the end event's entry already exists in endEventIdToLastLoggedStepIds, because
     * it is read with get and then added to. A call activity with a process id leads into that
     * local process, whose own end events get their own entries. A call activity without one
     * records its own id.
     */
    private static void collectFinishingModelStepIdsFromEndEventPredecessors(
            Map<String, List<String>> endEventIdToLastLoggedStepIds,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            EndEvent endEvent,
            Set<String> processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
    ) {
        List<String> lastLoggedStepIds = endEventIdToLastLoggedStepIds.get(endEvent.getId());
        List<FlowNode> endEventPredecessors = getEndEventPredecessors(iflowBpmnModelInstance, endEvent);
        for (FlowNode endEventPredecessor : endEventPredecessors) {
            if (endEventPredecessor instanceof CallActivity) {
                String processId = getProcessId((CallActivity) endEventPredecessor);
                if (StringUtils.isNotEmpty(processId)) {
                    org.camunda.bpm.model.bpmn.instance.Process localProcess = iflowBpmnModelInstance.getModelInstance()
                            .getModelElementById(processId);
                    collectFinishingModelStepIds(
                            endEventIdToLastLoggedStepIds,
                            iflowBpmnModelInstance,
                            localProcess,
                            processIdsWhichWereAlreadyCheckedForCollectingFinishingModelStepIds
                    );
                } else {
                    lastLoggedStepIds.add(endEventPredecessor.getId());
                }
            } else if (endEventPredecessor instanceof ServiceTask serviceTask) {
                // A service task records the id of the message flow it sends on, or its own id
                // when it sends nothing. Any other kind of predecessor records its own id.
                MessageFlow serviceTaskMessageFlow = getMessageFlowBySourceRefId(serviceTask.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
                if (serviceTaskMessageFlow != null) {
                    lastLoggedStepIds.add(serviceTaskMessageFlow.getId());
                } else {
                    lastLoggedStepIds.add(serviceTask.getId());
                }
            } else {
                lastLoggedStepIds.add(endEventPredecessor.getId());
            }
        }
    }

    /**
     * The first "processId" property wins. The result is null when the call activity has none, and
     * callers then treat it as an ordinary step.
     */
    private static String getProcessId(CallActivity callActivity) {
        String processId = null;
        for (ModelElementInstance modelElementInstance : callActivity.getExtensionElements().getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            if ("processId".equals(extensionPropertyKey)) {
                processId = getExtensionPropertyValue(modelElementInstance);
                break;
            }
        }
        return processId;
    }

    /**
     * Scans all sequence flows in the model for those targeting the end event. Exclusive gateway
     * sources are dropped and not followed back, so an end event reached only through a gateway
     * gives no predecessors.
     */
    private static List<FlowNode> getEndEventPredecessors(IFlowBpmnModelInstance iflowBpmnModelInstance, EndEvent endEvent) {
        Collection<SequenceFlow> sequenceFlows = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(SequenceFlow.class);
        return sequenceFlows.stream()
                .filter(sequenceFlow -> endEvent.getId().equals(sequenceFlow.getTarget().getId()))
                .map(SequenceFlow::getSource)
                .filter(source -> !(source instanceof ExclusiveGateway))
                .collect(Collectors.toList());
    }

    /**
     * Example: end event E1 of process A sends by ProcessDirect to the address of start S2 in
     * process B, so A's sender S1 has hasLinkToAnotherProcessInTheIFlow set. E1's entry is
     * removed, and only B's end events remain. End events that map to no start event are kept.
     */
    private static List<String> filterFinishingStepIds(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            Map<String, List<String>> endEventIdToLastLoggedStepIds
    ) {
        List<String> finishingStepIds = new ArrayList<>();
        Iterator<Map.Entry<String, List<String>>> iterator = endEventIdToLastLoggedStepIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String endEventId = entry.getKey();
            Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iflowBpmnModelInstance.getModelInstance());
            String startEventId = endEventIdToStartEventId.get(endEventId);
            if (startEventId == null) {
                continue;
            }
            SenderMetadata senderMetadata = iFlowModelParsingData.getStartEventIdToSenderMetadataMap().get(startEventId);
            if (senderMetadata != null && senderMetadata.isHasLinkToAnotherProcessInTheIFlow()) {
                // The process hands its message over to another process of this iFlow,
                // so its end events are not finishing steps
                iterator.remove();
            }
        }


        // The lists are appended in HashMap iteration order, so the order of the result is not
        // defined. An id recorded under two end events appears twice.
        for (Collection<String> finishingStepIdsForEndEvent : endEventIdToLastLoggedStepIds.values()) {
            finishingStepIds.addAll(finishingStepIdsForEndEvent);
        }
        return finishingStepIds;
    }

    /**
     * Returns the source URL unchanged unless URL changing is on. Otherwise the mapping rules
     * derive the target URL, from the target landscape item or from the URL alone (null second
     * argument).
     */
    static String createNewUrl(IFlowModelReplacementParameters iFlowModelReplacementParameters, String sourceUrl) {
        if (!iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            return sourceUrl;
        }

        if (iFlowModelReplacementParameters.doUseSystemDescriptionToCreateNewUrl) {
            return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetUrlPathUsingLandscapeItem(sourceUrl, iFlowModelReplacementParameters.getTargetLandscapeItem());
        }
        return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetUrlPath(sourceUrl, null);
    }

    /**
     * Same rule as createNewUrl, applied to JMS queue names through the queue-name mapping rules.
     */
    static String createNewQueueName(IFlowModelReplacementParameters iFlowModelReplacementParameters, String queueName) {
        if (!iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            return queueName;
        }

        if (iFlowModelReplacementParameters.doUseSystemDescriptionToCreateNewUrl) {
            return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetQueueNameUsingLandscapeItem(queueName, iFlowModelReplacementParameters.getTargetLandscapeItem());
        }
        return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetQueueName(queueName);
    }

    /**
     * The new value comes from defineNewParameterValue, which either maps the source iFlow's URL
     * for this flow or reuses oldUrlToNewUrl. iFlowModelParsingData may be null; the sender-side
     * callers pass null.
     */
    private static void updatePropertyResponsibleForUrl(
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            MessageFlow messageFlow,
            String propertyNameToReplace
    ) {
        updatePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
            modelElementInstance -> defineNewParameterValue(
                    iFlowModelReplacementParameters,
                    messageFlow,
                    modelElementInstance,
                    iFlowModelParsingData,
                    sourceValue -> createNewUrl(iFlowModelReplacementParameters, sourceValue)
            )
        );
    }

    /**
     * Sets a fixed value that was computed beforehand. It still goes through the shared overload,
     * so the client-certificate switch below applies here too.
     */
    private static void updatePropertyResponsibleForUrl(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String propertyNameToReplace,
            String newUrl
    ) {
        updatePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
            modelElementInstance -> newUrl
        );
    }

    private static void updatePropertyResponsibleForUrl(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String propertyNameToReplace,
            Function<ModelElementInstance, String> newValueFetcher
    ) {
        // The map is a snapshot taken before the update. senderAuthType and clientCertificates are
        // looked up in it, and the original element instances are removed.
        Map<String, ModelElementInstance> propertyNameToModelInstanceMap = getPropertyNameToModelElementInstanceMap(messageFlow);
        updatePropertyValue(
                iflowBpmnModelInstance,
                messageFlow.getExtensionElements(),
                propertyNameToReplace,
                newValueFetcher,
                propertyNameToModelInstanceMap
        );

        ModelElementInstance senderAuthTypeProperty = propertyNameToModelInstanceMap.get("senderAuthType");

        if (senderAuthTypeProperty != null) {
            String senderAuthTypeValue = getExtensionPropertyValue(senderAuthTypeProperty);
            if ("ClientCertificate".equals(senderAuthTypeValue)) {
                // Client certificate authentication is switched to the role-based one,
                // and the "clientCertificates" property is removed as well
                messageFlow.getExtensionElements().removeChildElement(senderAuthTypeProperty);
                // The new property is appended at the end of the extension elements, not at the
                // old position.
                addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "senderAuthType", "RoleBased");
                ModelElementInstance clientCertificatesProperty = propertyNameToModelInstanceMap.get("clientCertificates");
                if (clientCertificatesProperty != null) {
                    messageFlow.getExtensionElements().removeChildElement(clientCertificatesProperty);
                }
            }
        }
    }

    /**
     * Same value rule as the URL variant, but the value comes from createNewQueueName, and the
     * overload below does no authentication change.
     */
    private static void updatePropertyResponsibleForQueueName(
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            MessageFlow messageFlow,
            String propertyNameToReplace
    ) {
        updatePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
            modelElementInstance -> defineNewParameterValue(
                    iFlowModelReplacementParameters,
                    messageFlow,
                    modelElementInstance,
                    iFlowModelParsingData,
                    sourceValue -> createNewQueueName(iFlowModelReplacementParameters, sourceValue)
            )
        );
    }

    private static void updatePropertyResponsibleForQueueName(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String propertyNameToReplace,
            String newQueueName
    ) {
        updatePropertyResponsibleForQueueName(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                modelElementInstance -> newQueueName
        );
    }

    /**
     * Unlike the URL overload, it only rewrites the named property and leaves every other property
     * of the flow as it was.
     */
    private static void updatePropertyResponsibleForQueueName(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String propertyNameToReplace,
            Function<ModelElementInstance, String> newValueFetcher
    ) {
        Map<String, ModelElementInstance> propertyNameToModelInstanceMap = getPropertyNameToModelElementInstanceMap(messageFlow);
        updatePropertyValue(
                iflowBpmnModelInstance,
                messageFlow.getExtensionElements(),
                propertyNameToReplace,
                newValueFetcher,
                propertyNameToModelInstanceMap
        );
    }

    private static Map<String, ModelElementInstance> getPropertyNameToModelElementInstanceMap(MessageFlow messageFlow) {
        return getPropertyNameToModelElementInstanceMap(messageFlow.getExtensionElements());
    }

    /**
     * Maps property key to element. On a duplicate key the last element wins, and properties
     * without child elements are left out because their key is null.
     */
    private static Map<String, ModelElementInstance> getPropertyNameToModelElementInstanceMap(ExtensionElements extensionElements) {
        Map<String, ModelElementInstance> propertyNameToModelElementInstanceMap = new HashMap<>();
        for (ModelElementInstance modelElementInstance : extensionElements.getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            if (extensionPropertyKey != null) {
                propertyNameToModelElementInstanceMap.put(extensionPropertyKey, modelElementInstance);
            }
        }
        return propertyNameToModelElementInstanceMap;
    }

    /**
     * A missing property is an error, not an insert. The new value is computed before any edit, so
     * the fetcher still sees the current value.
     */
    private static void updatePropertyValue(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            ExtensionElements extensionElements,
            String propertyNameToReplace,
            Function<ModelElementInstance, String> newValueFetcher,
            Map<String, ModelElementInstance> propertyNameToModelInstanceMap
    ) {
        ModelElementInstance propertyToReplace = propertyNameToModelInstanceMap.get(propertyNameToReplace);
        if (propertyToReplace == null) {
            throw new ApplicationModelException(String.format("Cannot find property with name %s", propertyNameToReplace));
        }
        String newValue = newValueFetcher.apply(propertyToReplace);

        // With exactly key and value children, only the value text changes in place. Otherwise,
        // for example a property with just a key child, it is removed and appended again with both
        // children, which moves it to the end.
        if (propertyToReplace.getDomElement().getChildElements().size() == 2) {
            propertyToReplace.getDomElement()
                    .getChildElements()
                    .get(1)
                    .setTextContent(newValue);
        } else {
            extensionElements.removeChildElement(propertyToReplace);
            addPropertyAsExtensionElement(
                iflowBpmnModelInstance,
                extensionElements,
                propertyNameToReplace,
                newValue
            );
        }
    }

    /**
     * With URL changing on, the value always comes from the source iFlow's URL for this message
     * flow id. A flow missing from that map is an error.
     */
    private static String defineNewParameterValue(
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            MessageFlow messageFlow,
            ModelElementInstance modelElementInstance,
            IFlowModelParsingData iFlowModelParsingData,
            Function<String, String> createNewParameterFunction
    ) {
        String newValue;
        if (iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            String sourceValue = iFlowModelReplacementParameters.getMessageFlowIdToSourceUrlMap().get(messageFlow.getId());
            if (sourceValue == null) {
                throw new ApplicationModelException(String.format("Source iFlow doesn't contain message flow with id %s", messageFlow.getId()));
            }
            newValue = createNewParameterFunction.apply(sourceValue);
        } else {
            // Otherwise the current value is kept, unless a sender rewrite recorded a replacement
            // for it. Example: a sender's ProcessDirect address "/orders" was rewritten to
            // "/t/orders", so a receiver still pointing at "/orders" is given "/t/orders" and the
            // internal link holds.
            String currentValue = getExtensionPropertyValue(modelElementInstance);
            if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()
                    && iFlowModelParsingData != null
                    && iFlowModelParsingData.getOldUrlToNewUrl() != null
                    && iFlowModelParsingData.getOldUrlToNewUrl().get(currentValue) != null
            ) {
                newValue = iFlowModelParsingData.getOldUrlToNewUrl().get(currentValue);
            } else {
                newValue = currentValue;
            }
        }
        return newValue;
    }

    /**
     * Order matters. Rewriting the senders fills oldUrlToNewUrl and the address maps, keyed by the
     * old addresses. Link detection runs while the receiver end events still carry those old
     * addresses. Only after that are the ProcessDirect/JMS receiver addresses rewritten from
     * oldUrlToNewUrl.
     */
    private static byte[] updateSenderAndReceiverSideIfNeeds(
            IFlowModel iFlowModel,
            byte[] bpmnModelXml,
            IFlowModelReplacementParameters iFlowModelReplacementParameters
    ) {
        IFlowBpmnModelInstance iFlowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        // The parsing data is seeded with the sender metadata already stored on the model. The
        // hasLink and linkedBy flags are read from that copy, because the current entries are
        // rebuilt during this run.
        IFlowModelParsingData iFlowModelParsingData = new IFlowModelParsingData(iFlowModel);
        boolean urlOrQueueNameWasChanged = parseAndUpdateIFlowSenderSideIfNeeds(
                iFlowBpmnModelInstance,
                iFlowModelParsingData,
                iFlowModelReplacementParameters
        );

        Collaboration mainBpmnCollaboration = getMainBpmnCollaboration(iFlowBpmnModelInstance.getModelInstance());

        // Forced headers are added only when the ProcessDirect sender option is set.
        // updatePropertyValue fails if the collaboration has no "allowedHeaderList" property.
        if (iFlowModelReplacementParameters.isMakeProcessDirectSender() && CollectionUtils.isNotEmpty(iFlowModelReplacementParameters.getHeadersToSendForcibly())) {
            Map<String, ModelElementInstance> propertyNameToModelInstanceMap = getPropertyNameToModelElementInstanceMap(mainBpmnCollaboration.getExtensionElements());
            updatePropertyValue(
                    iFlowBpmnModelInstance,
                    mainBpmnCollaboration.getExtensionElements(),
                    "allowedHeaderList",
                modelElementInstance -> addHeadersToAllowedHeaderListIfNecessary(
                                iFlowModelReplacementParameters.getHeadersToSendForcibly(),
                                modelElementInstance
                        ),
                    propertyNameToModelInstanceMap
            );
        }

        enrichSenderMetadataWithInfoAboutLinkBetweenInternalProcesses(iFlowModelParsingData, iFlowBpmnModelInstance);

        updateIFlowReceiverSideWithMockEndpointsIfNeeds(
                iFlowBpmnModelInstance,
                iFlowModelParsingData,
                iFlowModel,
                iFlowModelReplacementParameters
        );

        urlOrQueueNameWasChanged |= updateReceiverMessageFlowUrlsForProcessDirectAndJms(
                iFlowBpmnModelInstance,
                iFlowModelReplacementParameters,
                iFlowModelParsingData
        );

        // Senders found in non-primary processes are left out of the list stored on the model.
        List<SenderMetadata> senderMetadataListRelatedToPrimaryProcesses = new ArrayList<>();
        for (SenderMetadata senderMetadata : iFlowModelParsingData.getStartEventIdToSenderMetadataMap().values()) {
            org.camunda.bpm.model.bpmn.instance.Process process = iFlowBpmnModelInstance.getModelInstance()
                    .getModelElementById(senderMetadata.getProcessId());
            if (isPrimaryProcess(process)) {
                senderMetadataListRelatedToPrimaryProcesses.add(senderMetadata);
            }
        }

        iFlowModel.setSenderMetadataList(senderMetadataListRelatedToPrimaryProcesses);

        // The model is re-serialized only when a message start event, a handled timer start, or a
        // ProcessDirect/JMS receiver set the flag. Otherwise the input bytes are returned
        // unchanged.
        if (urlOrQueueNameWasChanged) {
            return iFlowBpmnModelInstance.validateAndSerializeModel();
        }
        return bpmnModelXml;
    }

    /**
     * "*" is left as it is. Example: "A|B" with headers [B, C] gives "A|B|C". A missing value
     * becomes "", which splits into no tokens, so [X] gives "X". A header listed twice in the
     * input is added once, because contains is checked against the growing list.
     */
    private static String addHeadersToAllowedHeaderListIfNecessary(List<String> headersToSendForcibly, ModelElementInstance modelElementInstance) {
        String allowedHeaders = getExtensionPropertyValue(modelElementInstance);
        if (allowedHeaders == null) {
            allowedHeaders = "";
        }
        if (!"*".equals(allowedHeaders)) {
            List<String> allowedHeadersList = new ArrayList<>(Arrays.asList(StringUtils.splitPreserveAllTokens(allowedHeaders, "|")));
            for (String header : headersToSendForcibly) {
                if (!allowedHeadersList.contains(header)) {
                    allowedHeadersList.add(header);
                }
            }
            allowedHeaders = StringUtils.join(allowedHeadersList, "|");
        }
        return allowedHeaders;
    }

    /**
     * Runs two passes over all processes, primary or not, and each process must have at least one
     * start event. Message starts come first, so the participant ids they use are recorded before
     * the timer pass looks for an existing sender participant that it may reuse.
     */
    private static boolean parseAndUpdateIFlowSenderSideIfNeeds(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            IFlowModelReplacementParameters iFlowModelReplacementParameters
    ) {
        List<org.camunda.bpm.model.bpmn.instance.Process> integrationProcesses = (List<org.camunda.bpm.model.bpmn.instance.Process>) iflowBpmnModelInstance.getModelInstance().getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
        Assert.notEmpty(integrationProcesses, "No primary integration processes found in the iflow " + iFlowModelReplacementParameters.getOldTechnicalName());
        boolean urlOrQueueNameWasChanged = false;
        for (org.camunda.bpm.model.bpmn.instance.Process integrationProcess : integrationProcesses) {
            List<StartEvent> startEvents = (List<StartEvent>) integrationProcess.getChildElementsByType(StartEvent.class);
            Assert.notEmpty(startEvents, "Start event is not found!");
            for (StartEvent startEvent : startEvents) {
                if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(MessageEventDefinition.class))) {
                    continue;
                }
                // The flag is set before the call, so it is true even when no message flow is
                // found for the start event.
                urlOrQueueNameWasChanged = true;
                parseAndUpdateSenderMessageFlowRelatedToStartMessageEventIfNeeds(
                        iflowBpmnModelInstance,
                        iFlowModelParsingData,
                        iFlowModelReplacementParameters,
                        startEvent,
                        integrationProcess.getId()
                );
            }
        }

        for (org.camunda.bpm.model.bpmn.instance.Process integrationProcess : integrationProcesses) {
            List<StartEvent> startEvents = (List<StartEvent>) integrationProcess.getChildElementsByType(StartEvent.class);
            Assert.notEmpty(startEvents, "Start event is not found!");
            for (StartEvent startEvent : startEvents) {
                if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(TimerEventDefinition.class))) {
                    continue;
                }
                if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()) {
                    urlOrQueueNameWasChanged = true;
                    parseAndUpdateSenderSideWithStartTimerEvent(
                            iflowBpmnModelInstance,
                            iFlowModelParsingData,
                            iFlowModelReplacementParameters,
                            startEvent,
                            integrationProcess.getId()
                    );
                } else {
                    // When senders are not replaced, a timer start gets a NotStandard sender with
                    // no URL, and no related ids are filled in.
                    SenderMetadata senderMetadata = buildSenderMetadata(
                        iFlowModelReplacementParameters.getNewTechnicalName(),
                        startEvent.getId(),
                        new HashMap<>(),
                        startEvent.getName(),
                        integrationProcess.getId()
                    );
                    senderMetadata.setComponentType("NotStandard");
                    senderMetadata.setInitialComponentType("NotStandard");
                    iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                }
            }
        }
        return urlOrQueueNameWasChanged;
    }

    /**
     * Only in mock-data runs with sender/receiver replacement. Each end event that sends a message
     * becomes an HTTP receiver calling the mock, unless its process's stored sender passes the
     * message to another internal process. Service tasks are then redirected as well.
     */
    private static void updateIFlowReceiverSideWithMockEndpointsIfNeeds(
            IFlowBpmnModelInstance iFlowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            IFlowModel iFlowModel,
            IFlowModelReplacementParameters iFlowModelReplacementParameters
    ) {
        if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()
                && TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(iFlowModelReplacementParameters.getTestCaseRunningMode())) {
            Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iFlowBpmnModelInstance.getModelInstance());
            for (EndEvent endEvent : iFlowBpmnModelInstance.getModelInstance().getModelElementsByType(EndEvent.class)) {
                MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iFlowBpmnModelInstance.getSourceIdToMessageFlow());
                if (messageFlow == null) {
                    continue;
                }
                boolean hasLinkToAnotherProcessInTheIFlow = false;
                String startEventId = endEventIdToStartEventId.get(endEvent.getId());
                if (startEventId != null) {
                    SenderMetadata initialSenderMetadata = iFlowModelParsingData.getStartEventIdToInitialSenderMetadataList().get(startEventId);
                    hasLinkToAnotherProcessInTheIFlow = initialSenderMetadata != null && initialSenderMetadata.isHasLinkToAnotherProcessInTheIFlow();
                }
                log.debug(
                        "endEventId = {}, startEventId = {}, hasLinkToAnotherProcessInTheIFlow = {}",
                        endEvent.getId(),
                        startEventId,
                        hasLinkToAnotherProcessInTheIFlow
                );
                if (!hasLinkToAnotherProcessInTheIFlow) {
                    // No other process of the iFlow consumes the message, so the receiver becomes an HTTP adapter calling the mock endpoint
                    setHttpsReceiverExtensionElements(iFlowBpmnModelInstance, messageFlow, iFlowModel);
                }
            }
            handleServiceTasksForMockedIFlow(iFlowModel, iFlowBpmnModelInstance);
        }
    }

    /**
     * Receiver ProcessDirect addresses and JMS outbound queues get values from
     * defineNewParameterValue, which reuses oldUrlToNewUrl filled by the sender pass. Each
     * matching flow sets the flag even if its value ends up unchanged.
     */
    private static boolean updateReceiverMessageFlowUrlsForProcessDirectAndJms(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            IFlowModelParsingData iFlowModelParsingData
    ) {
        boolean urlOrQueueNameWasChanged = false;
        for (MessageFlow messageFlow : iflowBpmnModelInstance.getMessageFlows()) {
            Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);

            String componentType = extensionPropertiesMap.get("ComponentType");
            String direction = extensionPropertiesMap.get("direction");

            if ("Receiver".equals(direction) && ("ProcessDirect".equals(componentType) || "JMS".equals(componentType))) {
                // Registers the key and value child types before updatePropertyValue may need to
                // append a new property.
                initializePropertyElementType(iflowBpmnModelInstance);
                if ("ProcessDirect".equals(componentType)) {
                    updatePropertyResponsibleForUrl(
                            iFlowModelReplacementParameters,
                            iflowBpmnModelInstance,
                            iFlowModelParsingData,
                            messageFlow,
                            "address"
                    );
                } else {
                    updatePropertyResponsibleForQueueName(
                            iFlowModelReplacementParameters,
                            iflowBpmnModelInstance,
                            iFlowModelParsingData,
                            messageFlow,
                            "QueueName_outbound"
                    );
                }
                urlOrQueueNameWasChanged = true;
            }
        }
        return urlOrQueueNameWasChanged;
    }

    /**
     * Fewer than two senders cannot form a link, so the scan is skipped. For each message end
     * event with a ProcessDirect or JMS flow, the sender registered under that address or queue is
     * marked as linked by another process. The sender of the end event's own process is marked as
     * having a link.
     */
    private static void enrichSenderMetadataWithInfoAboutLinkBetweenInternalProcesses(
            IFlowModelParsingData iFlowModelParsingData,
            IFlowBpmnModelInstance iflowBpmnModelInstance
    ) {
        if (CollectionUtils.size(iFlowModelParsingData.getStartEventIdToSenderMetadataMap()) <= 1) {
            return;
        }
        Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iflowBpmnModelInstance.getModelInstance());
        for (EndEvent endEvent : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(EndEvent.class)) {
            if (CollectionUtils.isEmpty(endEvent.getChildElementsByType(MessageEventDefinition.class))) {
                continue;
            }

            MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
            if (messageFlow == null) {
                log.debug("Cannot find messageFlow by endEventId {}", endEvent.getId());
                continue;
            }
            Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);

            String componentType = extensionPropertiesMap.get("ComponentType");

            if (!"ProcessDirect".equals(componentType) && !"JMS".equals(componentType)) {
                continue;
            }
            SenderMetadata linkedSenderMetadata;
            if ("ProcessDirect".equals(componentType)) {
                String propertyName = "address";
                String url = extensionPropertiesMap.get(propertyName);
                // Lookups use the receiver's current address. During a rewrite that is still the
                // old address, which matches the keys stored at the end of
                // parseAndUpdateSenderMessageFlowRelatedToStartMessageEventIfNeeds.
                linkedSenderMetadata = iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().get(url);
            } else {
                String propertyName = "QueueName_outbound";
                String url = extensionPropertiesMap.get(propertyName);
                linkedSenderMetadata = iFlowModelParsingData.getQueueNameToSenderMetadataMap().get(url);
            }
            if (linkedSenderMetadata == null) {
                continue;
            }
            linkedSenderMetadata.setLinkedByAnotherProcessInTheIFlow(true);

            // The start event comes from getEndEventIdToStartEventIdMap, which covers only end
            // events that are direct children of a process. Subprocess end events are logged and
            // skipped here.
            String startEventId = endEventIdToStartEventId.get(endEvent.getId());
            SenderMetadata senderMetadata = iFlowModelParsingData.getStartEventIdToSenderMetadataMap().get(startEventId);
            if (senderMetadata == null) {
                log.warn("Cannot find senderMetadata using endEventId {} and startEventId {}", endEvent.getId(), startEventId);
                continue;
            }
            senderMetadata.setHasLinkToAnotherProcessInTheIFlow(true);
        }
    }

    /**
     * With replacement on, the sender is pointed at a test URL built from the old technical name
     * and this flow's id. In mock runs it is rebuilt as an HTTPS or ProcessDirect sender, unless
     * another process of the iFlow sends to it. A linked sender keeps its adapter and only changes
     * address, so its callers can be re-pointed.
     */
    private static void parseAndUpdateSenderMessageFlowRelatedToStartMessageEventIfNeeds(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            StartEvent startEvent,
            String processId
    ) {
        Collaboration mainBpmnCollaboration = getMainBpmnCollaboration(iflowBpmnModelInstance.getModelInstance());

        boolean makeProcessDirectSender = isMakeProcessDirectSender(iFlowModelReplacementParameters, mainBpmnCollaboration);

        MessageFlow messageFlow = getMessageFlowByTargetRefId(startEvent.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());

        if (messageFlow == null) {
            log.debug("Couldn't find message flow for iflow {} and start event {}", iFlowModelReplacementParameters.getNewTechnicalName(), startEvent.getId());
            return;
        }

        // Taken from the model before any property is changed. The adapter type is read here too,
        // before the flow may be rebuilt.
        List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());

        initializePropertyElementType(iflowBpmnModelInstance);

        String initialComponentType = getParameterByName(messageFlow.getExtensionElements(), "ComponentType");
        TestCaseRunningMode testCaseRunningMode = iFlowModelReplacementParameters.getTestCaseRunningMode();
        String oldProcessDirectUrl = null;
        String oldQueueName = null;

        if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()) {
            SenderMetadata initialSenderMetadata = iFlowModelParsingData.getStartEventIdToInitialSenderMetadataList().get(startEvent.getId());
            boolean linkedByAnotherProcessInTheIFlow = initialSenderMetadata != null && initialSenderMetadata.isLinkedByAnotherProcessInTheIFlow();
            String newUrl = CpiIntegrationConstants.buildIrtTestObjectUrl(iFlowModelReplacementParameters.getOldTechnicalName() + "/" + messageFlow.getId(), testCaseRunningMode);

            log.debug(
                    "startEvent = {}, linkedByAnotherProcessInTheIFlow = {}, newUrl = {}",
                    startEvent.getId(),
                    linkedByAnotherProcessInTheIFlow,
                    newUrl
            );

            if (isComponentTypeSimple(initialComponentType)) {
                switch (initialComponentType) {
                    case "HTTPS" -> {
                        // HTTPS senders ignore the link flag: mock runs always rebuild them, and
                        // other runs only change "urlPath".
                        newUrl = addStarSignToUrlIfNecessary(initialSenderMetadata, newUrl);
                        if (TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
                            makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
                        } else {
                            updatePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "urlPath", newUrl);
                        }
                    }
                    case "ProcessDirect" -> {
                        if (linkedByAnotherProcessInTheIFlow || !TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
                            // The address is read, updated and read back, so oldUrlToNewUrl holds
                            // exactly the stored old and new values for the receiver pass.
                            oldProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                            updatePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "address", newUrl);
                            String newProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                            iFlowModelParsingData.getOldUrlToNewUrl().put(oldProcessDirectUrl, newProcessDirectUrl);
                        } else {
                            makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
                        }
                    }
                    case "SOAP", "IDOC" -> {
                        if (linkedByAnotherProcessInTheIFlow || !TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
                            updatePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "address", newUrl);
                        } else {
                            makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
                        }
                    }
                    case "XI" -> {
                        if (linkedByAnotherProcessInTheIFlow || !TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
                            updatePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "Address_inbound", newUrl);
                        } else {
                            makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
                        }
                    }
                    case "JMS" -> {
                        if (linkedByAnotherProcessInTheIFlow || !TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
                            oldQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                            // The new queue name is derived from the old queue name, not from
                            // newUrl.
                            String newQueueName = CpiIntegrationConstants.buildIrtTestQueueName(oldQueueName, testCaseRunningMode);
                            updatePropertyResponsibleForQueueName(iflowBpmnModelInstance, messageFlow, "QueueName_inbound", newQueueName);
                            iFlowModelParsingData.getOldUrlToNewUrl().put(oldQueueName, newQueueName);
                        } else {
                            makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
                        }
                    }
                }
            } else {
                // Adapter types outside the simple set are always replaced, whatever the mode or
                // link state.
                makeHttpsOrProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow, makeProcessDirectSender);
            }
        } else {
            // Without replacement, only URL remapping can happen, and only for simple types.
            // Passing null parsing data sends defineNewParameterValue into its source-URL branch.
            if (iFlowModelReplacementParameters.isNeedToChangeUrls() && isComponentTypeSimple(initialComponentType)) {
                switch (initialComponentType) {
                    case "HTTPS" -> {
                        updatePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, null, messageFlow, "urlPath");
                    }
                    case "ProcessDirect" -> {
                        oldProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                        updatePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, null, messageFlow, "address");
                        String newProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                        iFlowModelParsingData.getOldUrlToNewUrl().put(oldProcessDirectUrl, newProcessDirectUrl);
                    }
                    case "SOAP", "IDOC" -> {
                        updatePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, null, messageFlow, "address");
                    }
                    case "XI" -> {
                        updatePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, null, messageFlow, "Address_inbound");
                    }
                    case "JMS" -> {
                        oldQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                        updatePropertyResponsibleForQueueName(iFlowModelReplacementParameters, iflowBpmnModelInstance, null, messageFlow, "QueueName_inbound");
                        String newQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                        iFlowModelParsingData.getOldUrlToNewUrl().put(oldQueueName, newQueueName);
                    }
                }
            }
        }

        // Built from the flow's properties after rewriting, so the stored URL is the new one. The
        // name comes from the message flow, not the participant.
        SenderMetadata senderMetadata = buildSenderMetadata(
            CpiIntegrationConstants.buildIrtTestObjectName(iFlowModelReplacementParameters.getOldTechnicalName(), testCaseRunningMode),
            startEvent.getId(),
            getExtensionPropertiesMap(messageFlow),
            messageFlow.getName(),
            processId
        );
        senderMetadata.setInitialComponentType(initialComponentType);
        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
        senderMetadata.getIdsRelatedToThisProcess().add(messageFlow.getId());
        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
        // The sender is indexed under the old address or queue, because receivers still hold the
        // old values when link detection runs.
        if (oldProcessDirectUrl != null) {
            iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().put(oldProcessDirectUrl, senderMetadata);
        }
        if (oldQueueName != null) {
            iFlowModelParsingData.getQueueNameToSenderMetadataMap().put(oldQueueName, senderMetadata);
        }
        // Marks this sender participant as taken, so the timer pass does not reuse it.
        iFlowModelParsingData.getParticipantIdsRelatedToMessageIflows().add(messageFlow.getSource().getId());
    }

    /**
     * Turns a timer start into a message start fed by an HTTPS or ProcessDirect sender. It adds or
     * reuses a sender participant, creates a message flow with a diagram edge, and registers the
     * sender metadata. It uses the first diagram's plane and the first collaboration.
     */
    private static void parseAndUpdateSenderSideWithStartTimerEvent(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            IFlowModelParsingData iFlowModelParsingData,
            IFlowModelReplacementParameters iFlowModelReplacementParameters,
            StartEvent startEvent,
            String processId
    ) {
        BpmnModelInstance modelInstance = iflowBpmnModelInstance.getModelInstance();

        BpmnPlane mainBpmnPlane = ((List<BpmnDiagram>) modelInstance.getModelElementsByType(BpmnDiagram.class)).get(0).getBpmnPlane();
        Collaboration mainBpmnCollaboration = getMainBpmnCollaboration(modelInstance);

        // All timer definitions are removed and one message definition is added. The start event's
        // extension elements are replaced as a whole.
        startEvent.setName("Start");
        for (TimerEventDefinition timerEventDefinition : startEvent.getChildElementsByType(TimerEventDefinition.class)) {
            startEvent.removeChildElement(timerEventDefinition);
        }
        startEvent.addChildElement(modelInstance.newInstance(MessageEventDefinition.class));
        setMessageStartEventExtensionElements(iflowBpmnModelInstance, startEvent);

        BpmnShape startEventShape = null;
        // The diagram shape is required, because the new edge must end on it.
        for (BpmnShape bpmnShape : mainBpmnPlane.getChildElementsByType(BpmnShape.class)) {
            if (bpmnShape.getBpmnElement().getId().equals(startEvent.getId())) {
                startEventShape = bpmnShape;
                break;
            }
        }

        if (startEventShape == null) {
            throw new ApplicationModelException("Start Event shape wasn't found. IFlow: " + iFlowModelReplacementParameters.getOldTechnicalName());
        }

        Participant endpointSender = null;
        boolean endpointSenderAlreadyExists = false;

        // Reuses the first sender participant that no message start event uses. Otherwise a new
        // one is created.
        for (Participant participant : modelInstance.getModelElementsByType(Participant.class)) {
            if (participant.getAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type").equals("EndpointSender")
                    && !iFlowModelParsingData.getParticipantIdsRelatedToMessageIflows().contains(participant.getId())) {
                endpointSender = participant;
                endpointSenderAlreadyExists = true;
                break;
            }
        }

        BpmnShape senderEndpointShape = null;
        if (endpointSenderAlreadyExists) {
            for (BpmnShape bpmnShape : mainBpmnPlane.getChildElementsByType(BpmnShape.class)) {
                if (bpmnShape.getBpmnElement().getId().equals(endpointSender.getId())) {
                    senderEndpointShape = bpmnShape;
                    break;
                }
            }
        } else {
            endpointSender = modelInstance.newInstance(Participant.class);
            endpointSender.setName("Sender");
            endpointSender.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "EndpointSender");
            setSenderParticipantExtensionElements(iflowBpmnModelInstance, endpointSender);

            mainBpmnCollaboration.getParticipants().add(endpointSender);
            senderEndpointShape = modelInstance.newInstance(BpmnShape.class);
            senderEndpointShape.setBpmnElement(endpointSender);

            if (senderEndpointShape.getBounds() == null) {
                senderEndpointShape.setBounds(modelInstance.newInstance(Bounds.class));
            }
            // A new participant is drawn at a fixed box: x 40, y 100, 100 wide, 140 high.
            senderEndpointShape.getBounds().setHeight(140);
            senderEndpointShape.getBounds().setWidth(100);
            senderEndpointShape.getBounds().setX(40);
            senderEndpointShape.getBounds().setY(100);
            mainBpmnPlane.addChildElement(senderEndpointShape);
        }

        if (senderEndpointShape == null) {
            throw new ApplicationModelException("Sender Endpoint shape wasn't found. IFlow: " + iFlowModelReplacementParameters.getOldTechnicalName());
        }

        MessageFlow senderMessageFlow = modelInstance.newInstance(modelInstance.getModel().getTypeForName("http://www.omg.org/spec/BPMN/20100524/MODEL", "messageFlow"));

        // The new id is one above the highest trailing number among existing flow ids, and at
        // least 2. Example: MessageFlow_3 and MessageFlow_17 give "MessageFlow_18".
        int maxMessageFlowId = 1;
        for (MessageFlow mFlow : iflowBpmnModelInstance.getMessageFlows()) {
            int mFlowIdNumber = Integer.parseInt(mFlow.getId().replaceAll(".*_(\\d*)", "$1"));
            if (mFlowIdNumber > maxMessageFlowId) {
                maxMessageFlowId = mFlowIdNumber;
            }
        }

        // Computed before the new flow is added. The sender's name is then the source
        // participant's id, not its name.
        List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());
        senderMessageFlow.setId("MessageFlow_" + (maxMessageFlowId + 1));
        senderMessageFlow.setSource(endpointSender);
        senderMessageFlow.setTarget(startEvent);

        String urlPath = CpiIntegrationConstants.buildIrtTestObjectUrl(
                iFlowModelReplacementParameters.getOldTechnicalName() + "/" + senderMessageFlow.getId(),
                iFlowModelReplacementParameters.getTestCaseRunningMode()
        );

        boolean makeProcessDirectSender = isMakeProcessDirectSender(iFlowModelReplacementParameters, mainBpmnCollaboration);

        makeHttpsOrProcessDirectMessageFlow(urlPath, iflowBpmnModelInstance, senderMessageFlow, makeProcessDirectSender);
        SenderMetadata senderMetadata = buildSenderMetadata(
            CpiIntegrationConstants.buildIrtTestObjectName(iFlowModelReplacementParameters.getOldTechnicalName(), iFlowModelReplacementParameters.getTestCaseRunningMode()),
            startEvent.getId(),
            getExtensionPropertiesMap(senderMessageFlow),
            senderMessageFlow.getSource().getId(),
            processId
        );
        // "Timer" records the original trigger, because componentType now reads as HTTPS or
        // ProcessDirect.
        senderMetadata.setInitialComponentType("Timer");
        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
        senderMetadata.getIdsRelatedToThisProcess().add(senderMessageFlow.getId());

        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
        mainBpmnCollaboration.getMessageFlows().add(senderMessageFlow);

        BpmnEdge senderMessageFlowEdge = modelInstance.newInstance(BpmnEdge.class);
        senderMessageFlowEdge.setBpmnElement(senderMessageFlow);
        senderMessageFlowEdge.setSourceElement(senderEndpointShape);
        senderMessageFlowEdge.setTargetElement(startEventShape);
        // The waypoints are derived from the two shapes' bounds, so both shapes must have bounds.
        setWaypoints(modelInstance, senderMessageFlowEdge, senderEndpointShape, startEventShape);
        mainBpmnPlane.addChildElement(senderMessageFlowEdge);
    }

    private static String addStarSignToUrlIfNecessary(SenderMetadata initialSenderMetadata, String newUrl) {
        if (initialSenderMetadata != null && initialSenderMetadata.getUrl() != null) {
            if (initialSenderMetadata.getUrl().endsWith("/*")) {
                newUrl = String.format("%s/*", newUrl);
            } else if (initialSenderMetadata.getUrl().endsWith("*")) {
                newUrl = String.format("%s*", newUrl);
            }
        }
        return newUrl;
    }

    /**
     * The ProcessDirect form is chosen when the option is set or the collaboration allows all
     * headers (see isMakeProcessDirectSender).
     */
    private static void makeHttpsOrProcessDirectMessageFlow(
        String newUrl,
        IFlowBpmnModelInstance iflowBpmnModelInstance,
        MessageFlow messageFlow,
        boolean makeProcessDirectSender
    ) {
        if (makeProcessDirectSender) {
            makeProcessDirectMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
        } else {
            makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
        }
    }

    private static void makeHttpsMessageFlow(
            String newUrl,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow
    ) {
        // The extension elements are replaced as a whole, so no setting of the previous adapter
        // survives.
        messageFlow.setName("HTTPS");
        setHttpsAdapterExtensionElements(iflowBpmnModelInstance, messageFlow, newUrl);
    }

    private static void makeProcessDirectMessageFlow(
            String newUrl,
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow
    ) {
        messageFlow.setName("ProcessDirect");
        setProcessDirectAdapterExtensionElements(iflowBpmnModelInstance, messageFlow, newUrl);
    }

    /**
     * A task's outgoing flow is used first and its incoming flow second; tasks with neither are
     * skipped. ExternalCall tasks only get their flow turned into a mock HTTP receiver. Other
     * tasks are converted into ExternalCall steps.
     */
    private static void handleServiceTasksForMockedIFlow(IFlowModel iFlowModel, IFlowBpmnModelInstance iflowBpmnModelInstance) {
        for (ServiceTask serviceTask : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(ServiceTask.class)) {
            MessageFlow messageFlow = getMessageFlowBySourceRefId(serviceTask.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
            boolean needToChangeDirection = false;
            if (messageFlow == null) {
                messageFlow = getMessageFlowByTargetRefId(serviceTask.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());
                if (messageFlow == null) {
                    continue;
                }
                needToChangeDirection = true;
            }
            // Read before the extension elements are replaced below, which would erase it. The
            // "Send" check at the end depends on this value.
            String activityType = getParameterByName(serviceTask.getExtensionElements(), "activityType");
            if ("ExternalCall".equals(activityType)) {
                setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel);
            } else {
                // The step is turned into an external call to the mock endpoint
                serviceTask.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
                initializePropertyElementType(iflowBpmnModelInstance);

                addPropertyAsExtensionElement(iflowBpmnModelInstance, serviceTask.getExtensionElements(), "componentVersion", "1.0");
                addPropertyAsExtensionElement(iflowBpmnModelInstance, serviceTask.getExtensionElements(), "activityType", "ExternalCall");
                addPropertyAsExtensionElement(
                    iflowBpmnModelInstance,
                    serviceTask.getExtensionElements(),
                    "cmdVariantUri",
                    "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4"
                );
                // An incoming flow is reversed so that the task becomes the caller of the mock
                // endpoint.
                if (needToChangeDirection) {
                    makeReceiverFromSender(iflowBpmnModelInstance, messageFlow);
                }
                // The mock endpoint is the task id, not the flow id. Send steps add the
                // ignore-branch-id flag to the query.
                setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel, serviceTask.getId(), "Send".equals(activityType));
            }
        }
    }

    /**
     * The source is cast to Participant, so it must be one. The participant's extension elements
     * are replaced with a single type property.
     */
    private static void makeReceiverFromSender(IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow) {
        Participant newTarget = (Participant) messageFlow.getSource();
        messageFlow.setSource(messageFlow.getTarget());
        messageFlow.setTarget(newTarget);
        newTarget.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        addPropertyAsExtensionElement(iflowBpmnModelInstance, newTarget.getExtensionElements(), "ifl:type", "EndpointRecevier");
    }

    /**
     * One message flow per element id, from maps built by IFlowBpmnModelInstance; the result is
     * null when none exists.
     */
    private static MessageFlow getMessageFlowByTargetRefId(String targetRefId, Map<String, MessageFlow> targetIdToMessageFlow) {
        return targetIdToMessageFlow.get(targetRefId);
    }

    private static MessageFlow getMessageFlowBySourceRefId(String sourceRefId, Map<String, MessageFlow> sourceIdToMessageFlow) {
        return sourceIdToMessageFlow.get(sourceRefId);
    }

    /**
     * Pairs each end event of a process with that process's start events. With several start
     * events the last one visited wins. Subprocess end events are not included.
     */
    private static Map<String, String> getEndEventIdToStartEventIdMap(BpmnModelInstance modelInstance) {
        Map<String, String> endEventIdToStartEventId = new HashMap<>();
        for (org.camunda.bpm.model.bpmn.instance.Process process : modelInstance.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class)) {
            for (StartEvent startEvent : process.getChildElementsByType(StartEvent.class)) {
                for (EndEvent endEvent : process.getChildElementsByType(EndEvent.class)) {
                    endEventIdToStartEventId.put(endEvent.getId(), startEvent.getId());
                }
            }
        }
        return endEventIdToStartEventId;
    }

    /**
     * Returns an empty list unless the start event sits directly in a Process. Only direct flow
     * elements are listed, each followed by the id of the message flow it sends, if any.
     */
    private static List<String> getIdsRelatedToProcess(StartEvent startEvent, Map<String, MessageFlow> sourceIdToMessageFlow) {
        List<String> idsRelatedToProcess = new ArrayList<>();
        ModelElementInstance parentElement = startEvent.getParentElement();
        if (parentElement instanceof org.camunda.bpm.model.bpmn.instance.Process parentProcess) {
            for (FlowElement flowElement : parentProcess.getFlowElements()) {
                idsRelatedToProcess.add(flowElement.getId());
                MessageFlow messageFlow = getMessageFlowBySourceRefId(flowElement.getId(), sourceIdToMessageFlow);
                if (messageFlow != null) {
                    idsRelatedToProcess.add(messageFlow.getId());
                }
            }
        }
        return idsRelatedToProcess;
    }

    /**
     * Properties without child elements are skipped. A key without a value is stored with null and
     * logged. On a duplicate key the later value wins.
     */
    private static Map<String, String> getExtensionPropertiesMap(MessageFlow messageFlow) {
        Map<String, String> extensionPropertiesMap = new HashMap<>();
        for (ModelElementInstance extensionPropertyElement : messageFlow.getExtensionElements().getElements()) {
            List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();
            if (CollectionUtils.isEmpty(childElements)) {
                continue;
            }
            String extensionPropertyKey = getExtensionPropertyKey(childElements);
            String extensionPropertyValue = getExtensionPropertyValue(childElements);
            if (extensionPropertyValue == null) {
                log.warn("message flow {}, {} doesn't have value", messageFlow.getId(), extensionPropertyKey);
            }
            extensionPropertiesMap.put(extensionPropertyKey, extensionPropertyValue);
        }
        return extensionPropertiesMap;
    }

    private static String getExtensionPropertyKey(ModelElementInstance extensionPropertyElement) {
        List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();
        return getExtensionPropertyKey(childElements);
    }

    /**
     * The key is the text of the first child element; the result is null when there are no
     * children.
     */
    private static String getExtensionPropertyKey(List<DomElement> childElements) {
        if (CollectionUtils.isEmpty(childElements)) {
            return null;
        }
        return childElements.get(0).getTextContent();
    }

    private static String getExtensionPropertyValue(ModelElementInstance extensionPropertyElement) {
        List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();
        return getExtensionPropertyValue(childElements);
    }

    /**
     * The value is the text of the second child element; the result is null when there are fewer
     * than two.
     */
    private static String getExtensionPropertyValue(List<DomElement> childElements) {
        if (CollectionUtils.size(childElements) < 2) {
            return null;
        }
        return childElements.get(1).getTextContent();
    }

    /**
     * The address property depends on the adapter type, and unknown or null types leave the URL
     * unset. CSRF protection is on only for an "xsrfProtection" value of exactly "1"; a missing
     * property gives false.
     */
    private static SenderMetadata buildSenderMetadata(
            String iFlowTechnicalName,
            String startEventId,
            Map<String, String> extensionPropertiesMap,
            String name,
            String processId
    ) {
        SenderMetadata senderMetadata = new SenderMetadata();
        senderMetadata.setStartEventId(startEventId);
        senderMetadata.setIFlowTechnicalName(iFlowTechnicalName);
        senderMetadata.setName(name);

        senderMetadata.setComponentType(extensionPropertiesMap.get("ComponentType"));
        senderMetadata.setSystem(extensionPropertiesMap.get("system"));

        senderMetadata.setSenderAuthType(extensionPropertiesMap.get("senderAuthType"));
        senderMetadata.setCsrfProtected("1".equals(extensionPropertiesMap.getOrDefault("xsrfProtection", "")));
        senderMetadata.setCredentialName(getCredentialName(extensionPropertiesMap));
        senderMetadata.setProcessId(processId);

        if (senderMetadata.getComponentType() != null) {
            switch (senderMetadata.getComponentType()) {
                case "HTTPS" -> senderMetadata.setUrl(extensionPropertiesMap.get("urlPath"));
                case "SOAP", "IDOC", "ProcessDirect" -> senderMetadata.setUrl(extensionPropertiesMap.get("address"));
                case "XI" -> senderMetadata.setUrl(extensionPropertiesMap.get("Address_inbound"));
                case "JMS" -> senderMetadata.setUrl(extensionPropertiesMap.get("QueueName_inbound"));
            }
        }
        return senderMetadata;
    }

    /**
     * Receivers use "HTTP", not "HTTPS", with the address taken without its query. XI and other
     * types get no URL.
     */
    private static ReceiverMetadata buildReceiverMetadata(Map<String, String> extensionPropertiesMap) {
        ReceiverMetadata receiverMetadata = new ReceiverMetadata();
        receiverMetadata.setComponentType(extensionPropertiesMap.get("ComponentType"));
        receiverMetadata.setCredentialName(getCredentialName(extensionPropertiesMap));
        if (receiverMetadata.getComponentType() != null) {
            switch (receiverMetadata.getComponentType()) {
                case "HTTP" -> receiverMetadata.setUrl(extensionPropertiesMap.get("httpAddressWithoutQuery"));
                case "SOAP", "IDOC", "ProcessDirect" -> receiverMetadata.setUrl(extensionPropertiesMap.get("address"));
                case "JMS" -> receiverMetadata.setUrl(extensionPropertiesMap.get("QueueName_outbound"));
            }
        }
        return receiverMetadata;
    }

    /**
     * Returns the first non-empty value of "credentialName", "credential_name", then "alias".
     * Example: an empty credentialName and an alias "K1" give "K1", and none gives null.
     */
    private static String getCredentialName(Map<String, String> extensionPropertiesMap) {
        List<String> propertyNames = Arrays.asList("credentialName", "credential_name", "alias");
        for (String propertyName : propertyNames) {
            String credentialName = extensionPropertiesMap.get(propertyName);
            if (StringUtils.isNotEmpty(credentialName)) {
                return credentialName;
            }
        }
        return null;
    }

    /**
     * Returns the first property whose key matches and whose value is not null. A matching key
     * with a null value is passed over, so a later duplicate can supply the value.
     */
    private static String getParameterByName(ExtensionElements extensionElements, String parameterName) {
        for (ModelElementInstance modelElementInstance : extensionElements.getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            String extensionPropertyValue = getExtensionPropertyValue(modelElementInstance);
            if (parameterName.equals(extensionPropertyKey) && extensionPropertyValue != null) {
                return extensionPropertyValue;
            }
        }
        return null;
    }


    /**
     * Replaces every property of the flow with a fixed role-based HTTPS sender configuration at
     * urlPath, with CSRF protection off and no client certificates.
     */
    private static void setHttpsAdapterExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String urlPath
    ) {
        messageFlow.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Description", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "xsrfProtection", "0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "direction", "Sender");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "clientCertificates", "");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocol", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentType", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "userRole", "ESBMessaging.send");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "urlPath", urlPath);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Name", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocolVersion", "1.3.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "system", "Sender");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocolVersion", "1.3.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVName", "external");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "componentVersion", "1.3");
        addPropertyAsExtensionElement(
                iflowBpmnModelInstance,
                messageFlow.getExtensionElements(),
                "cmdVariantUri",
                "ctype::AdapterVariant/cname::sap:HTTPS/tp::HTTPS/mp::None/direction::Sender/version::1.3.0"
        );
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVId", "1.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentNS", "sap");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocol", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "senderAuthType", "RoleBased");
    }

    /**
     * Replaces every property of the flow with a fixed ProcessDirect sender configuration whose
     * "address" is urlPath.
     */
    private static void setProcessDirectAdapterExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            String urlPath
    ) {
        messageFlow.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentType", "ProcessDirect");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Description", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "address", urlPath);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentNS", "sap");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Vendor", "SAP");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "componentVersion", "1.1");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Name", "ProcessDirect");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocolVersion", "1.1.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVName", "external");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "system", "Sender");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocol", "Not Applicable");
        addPropertyAsExtensionElement(
                iflowBpmnModelInstance,
                messageFlow.getExtensionElements(),
                "cmdVariantUri",
                "ctype::AdapterVariant/cname::ProcessDirect/vendor::SAP/tp::Not Applicable/mp::Not Applicable/direction::Sender/version::1.1.2"
        );

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocol", "Not Applicable");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocolVersion", "1.1.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVId", "1.1.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "direction", "Sender");
    }

    /**
     * Points the receiver at the message flow's own id, without the ignore-branch flag.
     */
    private static void setHttpsReceiverExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            IFlowModel iFlowModel
    ) {
        setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel, messageFlow.getId(), false);
    }

    /**
     * Replaces every property of the flow with a fixed HTTP POST receiver configuration without
     * authentication. The proxy type is chosen by the model's on-premise flag, and the location id
     * is taken from the model.
     */
    private static void setHttpsReceiverExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            MessageFlow messageFlow,
            IFlowModel iFlowModel,
            String endpoint,
            boolean ignoreBranchId
    ) {
        messageFlow.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Description", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "methodSourceExpression", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentNS", "sap");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "publicKeyAlias", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpMethod", "POST");
        addPropertyAsExtensionElement(
                iflowBpmnModelInstance,
                messageFlow.getExtensionElements(),
                "Name",
                StringUtils.isNotEmpty(messageFlow.getName())
                        ? messageFlow.getName()
                        : "HTTP"
        );
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocolVersion", "1.7.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVName", "external");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "proxyPort", null);

        // The ${header...} parts are written as they are. They are not resolved here, and stay as
        // expressions in the property text. With ignoreBranchId the query ends with
        // "&ignore-branch-id=true".
        StringBuilder httpAddressQueryBuilder = new StringBuilder();
        httpAddressQueryBuilder.append("split-index=${header.CamelSplitIndex}");
        httpAddressQueryBuilder.append("&multicast-index=${header.CamelMulticastIndex}");
        httpAddressQueryBuilder.append("&garravan-split-index=${header.GarravanSplitIndex}");
        httpAddressQueryBuilder.append("&garravan-multicast-index=${header.GarravanMulticastIndex}");
        httpAddressQueryBuilder.append("&correlation-id=${header.sap_mplcorrelationid}");
        if (ignoreBranchId) {
            httpAddressQueryBuilder.append("&ignore-branch-id=true");
        }
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpAddressQuery", httpAddressQueryBuilder.toString());

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpRequestTimeout", "60000");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocol", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVId", "1.7.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "direction", "Receiver");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentType", "HTTP");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpShouldSendBody", "false");
        addPropertyAsExtensionElement(
            iflowBpmnModelInstance,
            messageFlow.getExtensionElements(),
            "proxyType",
            iFlowModel.isOnPremise() ? "sapcc" : "default"
        );
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "componentVersion", "1.7");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "proxyHost", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "system", messageFlow.getId());
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "authenticationMethod", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "locationID", iFlowModel.getLocationId());
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocol", "HTTP");
        addPropertyAsExtensionElement(
            iflowBpmnModelInstance,
            messageFlow.getExtensionElements(),
            "cmdVariantUri",
            "ctype::AdapterVariant/cname::sap:HTTP/tp::HTTP/mp::None/direction::Receiver/version::1.7.2"
        );
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "credentialName", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocolVersion", "1.7.2");
        // Plain concatenation with no separator inserted: the endpoint is appended directly to the
        // model's cloud connector URL.
        addPropertyAsExtensionElement(
            iflowBpmnModelInstance,
            messageFlow.getExtensionElements(),
            "httpAddressWithoutQuery",
            iFlowModel.getCloudConnectorUrl() + endpoint
        );
    }

    /**
     * Replaces the participant's properties with its type and basic authentication turned off.
     */
    private static void setSenderParticipantExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            Participant participant
    ) {
        participant.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);

        addPropertyAsExtensionElement(iflowBpmnModelInstance, participant.getExtensionElements(), "enableBasicAuthentication", "false");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, participant.getExtensionElements(), "ifl:type", "EndpointSender");
    }

    /**
     * Replaces the start event's properties with the message start variant and version.
     */
    private static void setMessageStartEventExtensionElements(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            StartEvent startEvent
    ) {
        startEvent.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);

        addPropertyAsExtensionElement(
                iflowBpmnModelInstance,
                startEvent.getExtensionElements(),
                "cmdVariantUri",
                "ctype::FlowstepVariant/cname::MessageStartEvent/version::1.0"
        );
        addPropertyAsExtensionElement(iflowBpmnModelInstance, startEvent.getExtensionElements(), "componentVersion", "1.0");
    }

    /**
     * Adds the key and value child types to the "property" element type only while its child type
     * list is empty, so repeated calls change nothing. Every path that appends properties calls it
     * first.
     */
    private static void initializePropertyElementType(IFlowBpmnModelInstance iflowBpmnModelInstance) {
        ModelElementType propertyElementType = iflowBpmnModelInstance.getModelInstance().getModel().getTypeForName("http:///com.sap.ifl.model/Ifl.xsd", "property");
        if (CollectionUtils.isEmpty(propertyElementType.getChildElementTypes())) {
            propertyElementType.getChildElementTypes().addAll(
                    Arrays.asList(
                            iflowBpmnModelInstance.getKeyElementType(),
                            iflowBpmnModelInstance.getValueElementType()
                    )
            );
        }
    }

    /**
     * Appends a new property at the end. The key child is added before the value child, matching
     * the indexes 0 and 1 read by getExtensionPropertyKey and getExtensionPropertyValue.
     */
    private static void addPropertyAsExtensionElement(
            IFlowBpmnModelInstance iflowBpmnModelInstance,
            ExtensionElements extensionElements,
            String propertyName,
            String propertyValue
    ) {
        ModelElementInstance propertyElement = extensionElements.addExtensionElement("http:///com.sap.ifl.model/Ifl.xsd", "property");
        ModelElementInstance keyElement = iflowBpmnModelInstance.getKeyElementType().newInstance(iflowBpmnModelInstance.getModelInstance());
        ModelElementInstance valueElement = iflowBpmnModelInstance.getValueElementType().newInstance(iflowBpmnModelInstance.getModelInstance());
        propertyElement.addChildElement(keyElement);
        propertyElement.addChildElement(valueElement);
        keyElement.setTextContent(propertyName);
        valueElement.setTextContent(propertyValue);
    }

    /**
     * Draws a straight edge from the middle of the source's right side to the middle of the
     * target's left side. Example: a source at x 40, y 100, width 100, height 140 gives (140,
     * 170). A target at x 300, y 150, height 32 gives (300, 166).
     */
    private static void setWaypoints(
            ModelInstance modelInstance,
            BpmnEdge edge,
            BpmnShape source,
            BpmnShape target
    ) {
        Bounds sourceBounds = source.getBounds();
        Bounds targetBounds = target.getBounds();

        double sourceX = sourceBounds.getX();
        double sourceY = sourceBounds.getY();
        double sourceWidth = sourceBounds.getWidth();
        double sourceHeight = sourceBounds.getHeight();
        double targetX = targetBounds.getX();
        double targetY = targetBounds.getY();
        double targetHeight = targetBounds.getHeight();

        Waypoint waypoint1 = modelInstance.newInstance(Waypoint.class);
        waypoint1.setX(sourceX + sourceWidth);
        waypoint1.setY(sourceY + sourceHeight / 2);
        edge.addChildElement(waypoint1);

        Waypoint waypoint2 = modelInstance.newInstance(Waypoint.class);
        waypoint2.setX(targetX);
        waypoint2.setY(targetY + targetHeight / 2);
        edge.addChildElement(waypoint2);
    }

    /**
     * Parses MANIFEST.MF from the given stream
     *
     * @param manifestFile - manifest file input stream
     * @return parsed manifest
     */
    private static Manifest parseManifestFile(InputStream manifestFile) {
        try {
            // Reads the stream to its end. For a ZipInputStream that is the end of the current
            // entry only.
            return new Manifest(manifestFile);
        } catch (Exception ex) {
            log.error("Cannot retrieve 'Bundle-Name' from MANIFEST.MF: ", ex);
            throw new IllegalStateException("Cannot retrieve 'Bundle-Name' from MANIFEST.MF", ex);
        }
    }

    /**
     * Gives the sender or receiver address for simple adapter types, and an empty result for
     * others, including "HTTP" receivers.
     */
    private static Optional<String> getUrlFromMessageFlow(MessageFlow messageFlow) {
        String initialComponentType = getParameterByName(messageFlow.getExtensionElements(), "ComponentType");
        if (initialComponentType == null) {
            return Optional.empty();
        }
        if (isComponentTypeSimple(initialComponentType)) {
            String propertyName;
            switch (initialComponentType) {
                case "HTTPS" -> propertyName = "urlPath";
                case "ProcessDirect" -> propertyName = "address";
                case "SOAP" -> propertyName = "address";
                case "IDOC" -> propertyName = "address";
                case "XI" -> propertyName = "Address_inbound";
                case "JMS" -> {
                    // JMS flows try the inbound queue first and fall back to the outbound one, so
                    // both sender and receiver queues are found.
                    String queueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                    if (queueName == null) {
                        queueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_outbound");
                    }
                    return Optional.ofNullable(queueName);
                }
                default -> {
                    return Optional.empty();
                }
            }
            return Optional.ofNullable(getParameterByName(messageFlow.getExtensionElements(), propertyName));
        }
        return Optional.empty();
    }

    /**
     * True when any collaboration has the property with value exactly "true". Collaborations must
     * have extension elements.
     */
    private static boolean isHasParallelMulticastAndNotUpdatedManuallyYet(IFlowBpmnModelInstance iflowBpmnModelInstance) {
        Collection<Collaboration> collaborations = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(Collaboration.class);
        for (Collaboration collaboration : collaborations) {
            for (ModelElementInstance element : collaboration.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(element);
                String extensionPropertyValue = getExtensionPropertyValue(element);

                if ("hasParallelMulticastAndNotUpdatedManuallyYet".equals(extensionPropertyKey) && "true".equals(extensionPropertyValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the first collaboration in model order. A model without one throws
     * IndexOutOfBoundsException.
     */
    private static Collaboration getMainBpmnCollaboration(BpmnModelInstance iFlowBpmnModelInstance) {
        return ((List<Collaboration>) iFlowBpmnModelInstance.getModelElementsByType(Collaboration.class)).get(0);
    }

    /**
     * An "allowedHeaderList" of "*" turns the option on even when the parameter is false.
     */
    private static boolean isMakeProcessDirectSender(
        IFlowModelReplacementParameters iFlowModelReplacementParameters,
        Collaboration mainBpmnCollaboration
    ) {
        String allowedHeaderList = getParameterByName(mainBpmnCollaboration.getExtensionElements(), "allowedHeaderList");
        return iFlowModelReplacementParameters.isMakeProcessDirectSender() || "*".equals(allowedHeaderList);
    }

    /**
     * Holds the options of one rewrite. The constructor without a header list leaves
     * makeProcessDirectSender false and headersToSendForcibly null. Every constructor creates an
     * empty resource replacement list.
     */
    @Getter
    @Setter
    @ToString
    public static class IFlowModelReplacementParameters {

        /**
         * Turns on rewriting of senders, mock receivers and timers. When off, only URL remapping
         * and manifest or resource changes happen.
         */
        private boolean needToReplaceSenderAndReceivers;
        private String oldTechnicalName;
        private String newTechnicalName;
        private String newDisplayedName;
        private TestCaseRunningMode testCaseRunningMode;
        private boolean makeProcessDirectSender;
        /**
         * List of headers which forcibly add to allowedHeaderList
         * to make ability receiving them by ProcessDirect adapter
         */
        private List<String> headersToSendForcibly;
        // Whether URLs are re-created from the source iFlow URLs using the mapping rules
        private boolean needToChangeUrls;
        // New URLs are defined based on the target landscape item (true)
        // or by mapping parts of the original URLs (false)
        private boolean doUseSystemDescriptionToCreateNewUrl;
        /**
         * Used only when needToChangeUrls is set.
         */
        private ParameterMappingRules commonObjectNameMappingRules;
        // Message flow id to the URL from the source IFlow model
        private Map<String, String> messageFlowIdToSourceUrlMap;
        /**
         * Used only when doUseSystemDescriptionToCreateNewUrl is set.
         */
        private LandscapeItem targetLandscapeItem;
        private List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList;

        public IFlowModelReplacementParameters() {
            this.referenceResourcesReplacementInfoList = new ArrayList<>();
        }

        public IFlowModelReplacementParameters(
                boolean needToReplaceSenderAndReceivers,
                String oldTechnicalName,
                String newTechnicalName,
                String newDisplayedName,
                TestCaseRunningMode testCaseRunningMode,
                boolean needToChangeUrls,
                boolean doUseSystemDescriptionToCreateNewUrl,
                ParameterMappingRules commonObjectNameMappingRules,
                Map<String, String> messageFlowIdToSourceUrlMap,
                LandscapeItem targetLandscapeItem
        ) {
            this.needToReplaceSenderAndReceivers = needToReplaceSenderAndReceivers;
            this.oldTechnicalName = oldTechnicalName;
            this.newTechnicalName = newTechnicalName;
            this.newDisplayedName = newDisplayedName;
            this.testCaseRunningMode = testCaseRunningMode;
            this.needToChangeUrls = needToChangeUrls;
            this.doUseSystemDescriptionToCreateNewUrl = doUseSystemDescriptionToCreateNewUrl;
            this.commonObjectNameMappingRules = commonObjectNameMappingRules;
            this.messageFlowIdToSourceUrlMap = messageFlowIdToSourceUrlMap;
            this.targetLandscapeItem = targetLandscapeItem;
            this.referenceResourcesReplacementInfoList = new ArrayList<>();
        }

        public IFlowModelReplacementParameters(
                boolean needToReplaceSenderAndReceivers,
                String oldTechnicalName,
                String newTechnicalName,
                String newDisplayedName,
                TestCaseRunningMode testCaseRunningMode,
                boolean makeProcessDirectSender,
                List<String> headersToSendForcibly,
                boolean needToChangeUrls,
                boolean doUseSystemDescriptionToCreateNewUrl,
                ParameterMappingRules commonObjectNameMappingRules,
                Map<String, String> messageFlowIdToSourceUrlMap,
                LandscapeItem targetLandscapeItem
        ) {
            this.needToReplaceSenderAndReceivers = needToReplaceSenderAndReceivers;
            this.oldTechnicalName = oldTechnicalName;
            this.newTechnicalName = newTechnicalName;
            this.newDisplayedName = newDisplayedName;
            this.testCaseRunningMode = testCaseRunningMode;
            this.makeProcessDirectSender = makeProcessDirectSender;
            this.headersToSendForcibly = headersToSendForcibly;
            this.needToChangeUrls = needToChangeUrls;
            this.doUseSystemDescriptionToCreateNewUrl = doUseSystemDescriptionToCreateNewUrl;
            this.commonObjectNameMappingRules = commonObjectNameMappingRules;
            this.messageFlowIdToSourceUrlMap = messageFlowIdToSourceUrlMap;
            this.targetLandscapeItem = targetLandscapeItem;
            this.referenceResourcesReplacementInfoList = new ArrayList<>();
        }

        /**
         * Appends one replacement record. Only script collections, message mappings and function
         * libraries are accepted; any other type throws IllegalArgumentException. Duplicate
         * records are kept.
         */
        public void addReferenceResourcesReplacementInfo(TrackedObjectType resourceType, String oldTechnicalName, String newTechnicalName) {
            String type;
            switch (resourceType) {
                case SCRIPT_COLLECTION -> type = "scriptcollection";
                case CPI_MESSAGE_MAPPING -> type = "messagemapping";
                case CPI_FUNCTION_LIBRARIES -> type = "functionlibraries";
                default -> throw new IllegalArgumentException("Unexpected object type " + resourceType);
            }
            referenceResourcesReplacementInfoList.add(
                    ReferenceResourcesReplacementInfo.builder()
                            .resourceType(type)
                            .oldTechnicalName(oldTechnicalName)
                            .newTechnicalName(newTechnicalName)
                            .build()
            );
        }
    }

    /**
     * Working state of one parse or rewrite, shared by the parser's steps. The no-argument
     * constructor leaves the stored senders empty; parseIFlow uses that form.
     */
    @Getter
    @NoArgsConstructor
    @ToString
    public static class IFlowModelParsingData {

        /**
         * Ids of sender participants used by message start events; the timer pass does not reuse
         * these.
         */
        List<String> participantIdsRelatedToMessageIflows = new ArrayList<>();
        // Old sender URLs or queue names to the new ones
        Map<String, String> oldUrlToNewUrl = new HashMap<>();

        /**
         * Current sender metadata per start event id. It is the source of the sender lists
         * returned and stored.
         */
        Map<String, SenderMetadata> startEventIdToSenderMetadataMap = new HashMap<>();

        List<ReceiverMetadata> receiverMetadataList = new ArrayList<>();

        /**
         * Keyed by original ProcessDirect addresses during a rewrite, so end-event receivers that
         * still carry those addresses find their target.
         */
        Map<String, SenderMetadata> processDirectUrlToSenderMetadataMap = new HashMap<>();

        /**
         * Keyed by original JMS queue names, in the same way as the ProcessDirect map.
         */
        Map<String, SenderMetadata> queueNameToSenderMetadataMap = new HashMap<>();

        /**
         * Sender metadata as stored on the model before this run, keyed by start event id. The
         * link flags are read from here.
         */
        Map<String, SenderMetadata> startEventIdToInitialSenderMetadataList = new HashMap<>();

        /**
         * Keys the model's stored senders by start event id through Utils.buildIdToObjectMap.
         */
        public IFlowModelParsingData(IFlowModel iFlowModel) {
            startEventIdToInitialSenderMetadataList.putAll(Utils.buildIdToObjectMap(iFlowModel.getInitialSenderMetadataList(), SenderMetadata::getStartEventId));
        }
    }

}
