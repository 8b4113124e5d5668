/*
 * Two factory methods fix whether the receivers come from the configuration's outbound processing
 * or are replaced by one JMS branch to the pipeline queue. convert fills one
 * MainProcessConversionResult in order: the synchronous flag, the sender adapter and sender steps,
 * then the receiver branches. The helpers write script collection names, channel mappings and
 * externalized parameters into that same result as they go. Channels are resolved through the
 * input's channel map and fail with MissingLinkException when absent. Adapter properties come from
 * a matching channel mapping template when there is one.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnBuilder;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.FileContentConverterGenerator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.FileContentConversionMode;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts an integrated configuration into the main process of a Cloud Integration iFlow: the
 * sender channel into the sender adapter, each receiver interface into a branch with the programs
 * of its operation mapping, and each receiver channel into a receiver adapter. Pipeline profiles
 * replace the missing side with the pipeline's ProcessDirect or JMS endpoints.
 */
public class ConversionProcessor {

    /**
     * True only through buildForPipelineInboundProfile; this flag, not the profile type in the
     * options, chooses between the pipeline branch and the real receivers.
     */
    private final boolean pipelineInboundProfile;

    private ConversionProcessor(boolean pipelineInboundProfile) {
        this.pipelineInboundProfile = pipelineInboundProfile;
    }

    public static ConversionProcessor build() {
        return new ConversionProcessor(false);
    }

    public static ConversionProcessor buildForPipelineInboundProfile() {
        return new ConversionProcessor(true);
    }

    public MainProcessConversionResult convert(ConversionInputData conversionInputData) {
        // Migration options with a profile type must be attached to the input, since they are read
        // without a null check.
        MigrationOptions migrationOptions = conversionInputData.getMigrationOptions();
        ProfileType profileType = migrationOptions.getProfileType();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        MainProcessConversionResult result = new MainProcessConversionResult();
        // Marked synchronous only when ICO parameters exist and the scenario processing type is
        // BEST_EFFORT; without ICO parameters the result is asynchronous.
        result.setSynchronous(conversionInputData.getIcoParameters() != null
            && conversionInputData.getIcoParameters().getScenarioProcessingType() == ProcessingType.BEST_EFFORT);

        // Without inbound processing the sender channel is null; with it, a channel missing from
        // the map throws here, before any adapter is built.
        ChannelData senderChannel = integratedConfiguration.getInboundProcessing() == null
            ? null
            : getChannel(conversionInputData, integratedConfiguration.getInboundProcessing().getCommunicationChannel());
        result.setHasInboundConversion(FileContentConverterGenerator.isFileCsv(senderChannel));

        // For these two pipeline profiles the sender is a ProcessDirect endpoint at the iFlow URL
        // and no sender modules are converted; otherwise the PI sender channel becomes the adapter
        // and its replaced modules become the first sender steps.
        if (profileType == ProfileType.PIPELINE_OUTBOUND || profileType == ProfileType.PIPELINE_INBOUND_CONVERSION) {
            result.setSenderAdapter(processDirectAdapter(CommunicationChannelDirection.SENDER, conversionInputData.getIflowParameters().getUrl()));
        } else {
            result.setSenderAdapter(channelAdapter(senderChannel, CommunicationChannelDirection.SENDER, conversionInputData, result));
            result.getSenderSteps().addAll(moduleSteps(senderChannel, conversionInputData, result));
        }
        // File content conversion is added for every profile except PIPELINE_OUTBOUND, after any
        // module steps, and yields a step only for CSV file channels in converter mode.
        if (profileType != ProfileType.PIPELINE_OUTBOUND) {
            result.getSenderSteps().addAll(fileContentConversionSteps(senderChannel, CommunicationChannelDirection.SENDER, migrationOptions));
        }

        if (pipelineInboundProfile) {
            addPipelineInboundBranch(result, migrationOptions);
        } else {
            addReceiverBranches(result, conversionInputData);
        }
        return result;
    }

    /**
     * Pipeline inbound iFlows hand the message to the pipeline queue with the sender name,
     * interface and partner that the pipeline determines receivers by.
     */
    private void addPipelineInboundBranch(MainProcessConversionResult result, MigrationOptions migrationOptions) {
        // A JMS receiver writing to the queue named by the externalized parameter; the
        // empty-string defaults keep null options out of the external properties.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("ComponentType", AdapterType.JMS.getTitle());
        properties.put("Name", AdapterType.JMS.getTitle());
        properties.put("direction", "Receiver");
        properties.put("QueueName", "{{InboundProcessingQueue}}");
        result.getIflowExternalProperties().put("InboundProcessingQueue", StringUtils.defaultString(migrationOptions.getInboundProcessingQueueName()));
        result.getIflowExternalProperties().put("SenderName", StringUtils.defaultString(migrationOptions.getSenderName()));
        result.getIflowExternalProperties().put("SenderInterface", StringUtils.defaultString(migrationOptions.getSenderInterface()));
        result.getIflowExternalProperties().put("PartnerID", StringUtils.defaultString(migrationOptions.getPartnerId()));
        MainProcessConversionResult.Adapter adapter = new MainProcessConversionResult.Adapter(
            AdapterType.JMS, CommunicationChannelDirection.RECEIVER, null, properties
        );
        // One receiver branch holding one interface branch, both named Pipeline, with no request
        // or response steps.
        result.getReceiverBranches().add(new MainProcessConversionResult.ReceiverBranch("Pipeline", null, List.of(
            new MainProcessConversionResult.InterfaceBranch("Pipeline", "Pipeline", null, List.of(), List.of(), adapter)
        )));
    }

    private void addReceiverBranches(MainProcessConversionResult result, ConversionInputData conversionInputData) {
        // The LinkedHashMap keeps receivers in the order of their first outbound processing and
        // groups interfaces per receiver, e.g. R1/I1, R2/I2, R1/I3 give the branches R1 [I1, I3]
        // and R2 [I2].
        Map<String, List<MainProcessConversionResult.InterfaceBranch>> receiverToInterfaces = new LinkedHashMap<>();
        for (OutboundProcessing outboundProcessing : conversionInputData.getIntegratedConfiguration().getOutboundProcessing()) {
            String receiverName = outboundProcessing.getReceiver().toString();
            DesignObjectID receiverInterface = outboundProcessing.getReceiverInterface();
            // A receiver channel that is not in the channel map throws and aborts the whole
            // conversion.
            ChannelData receiverChannel = getChannel(conversionInputData, outboundProcessing.getCommunicationChannel());
            OperationMappingEntity operationMappingEntity = findOperationMapping(conversionInputData, receiverInterface);

            List<MainProcessConversionResult.Step> requestSteps = new ArrayList<>();
            List<MainProcessConversionResult.Step> responseSteps = new ArrayList<>();
            // Interfaces without a matching operation mapping get only module and file content
            // conversion steps.
            if (operationMappingEntity != null) {
                requestSteps.addAll(mappingSteps(
                    operationMappingEntity.getRequestMappingSteps(), conversionInputData.getArchiveProgramNameToCpiScriptResourceMap(), result.getLinkedScriptCollectionNames()
                ));
                responseSteps.addAll(mappingSteps(
                    operationMappingEntity.getResponseMappingSteps(), conversionInputData.getArchiveProgramNameToCpiScriptResourceMap(), result.getLinkedScriptCollectionNames()
                ));
            }
            // The request list holds the mapping steps first, then the replaced receiver modules,
            // then file content conversion.
            requestSteps.addAll(moduleSteps(receiverChannel, conversionInputData, result));
            requestSteps.addAll(fileContentConversionSteps(receiverChannel, CommunicationChannelDirection.RECEIVER, conversionInputData.getMigrationOptions()));

            // The branch ID joins receiver and interface with a pipe, so the interfaces of one
            // receiver get different IDs.
            receiverToInterfaces.computeIfAbsent(receiverName, k -> new ArrayList<>()).add(new MainProcessConversionResult.InterfaceBranch(
                String.format("%s|%s", receiverName, receiverInterface),
                receiverInterface.getName(),
                null,
                requestSteps,
                responseSteps,
                channelAdapter(receiverChannel, CommunicationChannelDirection.RECEIVER, conversionInputData, result)
            ));
        }
        receiverToInterfaces.forEach((receiverName, interfaceBranches) ->
            result.getReceiverBranches().add(new MainProcessConversionResult.ReceiverBranch(receiverName, null, interfaceBranches))
        );
    }

    /**
     * The operation mapping of an interface is the one whose target operation is the receiver
     * interface.
     */
    private OperationMappingEntity findOperationMapping(ConversionInputData conversionInputData, DesignObjectID receiverInterface) {
        // If several mappings target the interface, the first in the map's iteration order wins
        // and no match returns null; namespaces are compared with StringUtils.equals, so two null
        // namespaces match.
        return conversionInputData.getOperationMappingEntityMap().values().stream()
            .filter(entity -> receiverInterface.getName().equals(entity.getTargetOperation().getName())
                && StringUtils.equals(receiverInterface.getNamespace(), entity.getTargetOperation().getNamespace()))
            .findFirst()
            .orElse(null);
    }

    /**
     * The iFlow steps of the programs of an operation mapping; programs replaced by custom CPI
     * scripts call the script of their script collection, which is then linked to the iFlow.
     */
    public static List<MainProcessConversionResult.Step> mappingSteps(
        List<OperationMappingEntity.MappingStep> mappingSteps,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        Set<String> linkedScriptCollectionNames
    ) {
        List<MainProcessConversionResult.Step> steps = new ArrayList<>();
        // Steps follow the order of the mapping steps, and skipped programs leave no gap.
        for (OperationMappingEntity.MappingStep mappingStep : mappingSteps) {
            // A replacement found by archive program name takes precedence over the program's own
            // resource file.
            CpiScriptResource customScript = mappingStep.getArchiveProgramName() == null
                ? null
                : archiveProgramNameToCpiScriptResourceMap.get(mappingStep.getArchiveProgramName());
            if (customScript != null) {
                // The name is added to the caller's set, so linked script collections accumulate
                // across all branches of one result.
                linkedScriptCollectionNames.add(customScript.getScriptCollectionName());
                steps.add(new MainProcessConversionResult.Step(
                    MainProcessConversionResult.StepType.SCRIPT, mappingStep.getName(), customScript.getScriptName(), customScript.getScriptCollectionName()
                ));
                continue;
            }
            // Programs that were not found or cannot run in Cloud Integration were logged by the
            // enricher and get no step.
            if (mappingStep.getResourceFileName() == null) {
                continue;
            }
            // Message mappings and XSL programs keep their kind; every other program type becomes
            // a script step.
            MainProcessConversionResult.StepType stepType = switch (mappingStep.getType()) {
                case MESSAGE_MAPPING -> MainProcessConversionResult.StepType.MESSAGE_MAPPING;
                case XSL -> MainProcessConversionResult.StepType.XSLT_MAPPING;
                default -> MainProcessConversionResult.StepType.SCRIPT;
            };
            steps.add(new MainProcessConversionResult.Step(stepType, mappingStep.getName(), mappingStep.getResourceFileName(), null));
        }
        return steps;
    }

    /**
     * PI adapter modules with a configured replacement become calls of the replacing script.
     */
    private List<MainProcessConversionResult.Step> moduleSteps(
        ChannelData channelData,
        ConversionInputData conversionInputData,
        MainProcessConversionResult result
    ) {
        List<MainProcessConversionResult.Step> steps = new ArrayList<>();
        // Module names are read from the channel XML in document order; each module with a
        // replacement adds one script step, and modules without one are dropped.
        List<String> moduleNames = BpmnBuilder.readElementTexts(BpmnBuilder.channelXml(channelData), "ModuleName");
        for (String moduleName : moduleNames) {
            // When several replacements name the same module, the first one in the list is used.
            conversionInputData.getModuleReplacements().stream()
                .filter(moduleReplacement -> moduleName.equals(moduleReplacement.getModuleName()))
                .map(ModuleReplacement::getCpiScript)
                .findFirst()
                .ifPresent(cpiScript -> {
                    result.getLinkedScriptCollectionNames().add(cpiScript.getScriptCollectionName());
                    steps.add(new MainProcessConversionResult.Step(
                        MainProcessConversionResult.StepType.SCRIPT, moduleName, cpiScript.getScriptName(), cpiScript.getScriptCollectionName()
                    ));
                });
        }
        return steps;
    }

    private List<MainProcessConversionResult.Step> fileContentConversionSteps(
        ChannelData channelData,
        CommunicationChannelDirection direction,
        MigrationOptions migrationOptions
    ) {
        // No steps unless the channel is a CSV file channel and the options select the converter
        // mode compared here.
        if (!FileContentConverterGenerator.isFileCsv(channelData)
            || migrationOptions.getFileContentConversionMode() != FileContentConversionMode.GARRAVAN_CONVERTER) {
            return List.of();
        }
        CommunicationChannelID channelId = channelData.getCommunicationChannel().getCommunicationChannelID();
        // The script file name is built from the channel ID and the direction.
        return List.of(new MainProcessConversionResult.Step(
            MainProcessConversionResult.StepType.SCRIPT, "File Content Conversion",
            FileContentConverterGenerator.buildScriptFileName(channelId, direction), null
        ));
    }

    private ChannelData getChannel(ConversionInputData conversionInputData, CommunicationChannelID channelId) {
        ChannelData channelData = conversionInputData.getChannelsMap().get(channelId);
        if (channelData == null) {
            // The exception carries the channel ID so that callers can report which link is
            // missing.
            throw new MissingLinkException(
                String.format("Communication channel %s is not linked to the integration object. Synchronize the PI objects and try again.", channelId),
                channelId
            );
        }
        return channelData;
    }

    private MainProcessConversionResult.Adapter processDirectAdapter(CommunicationChannelDirection direction, String address) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("ComponentType", "ProcessDirect");
        properties.put("Name", "ProcessDirect");
        properties.put("direction", direction == CommunicationChannelDirection.SENDER ? "Sender" : "Receiver");
        properties.put("address", address);
        // This adapter has no channel ID and the type ANY, and unlike channelAdapter it adds
        // nothing to the channel mappings.
        return new MainProcessConversionResult.Adapter(AdapterType.ANY, direction, null, properties);
    }

    /**
     * With a channel mapping template for the direction and adapter type (or for any adapter
     * type) the template makes the adapter properties. Without one the adapter gets the PI channel
     * attributes, each as an externalized parameter of the iFlow.
     */
    private MainProcessConversionResult.Adapter channelAdapter(
        ChannelData channelData,
        CommunicationChannelDirection direction,
        ConversionInputData conversionInputData,
        MainProcessConversionResult result
    ) {
        CommunicationChannel channel = channelData.getCommunicationChannel();
        AdapterType adapterType = toCpiAdapterType(channel.getAdapterType());
        // The exact adapter type is tried first, then ANY; the flag in the key is always false
        // here.
        XsltData xsltData = conversionInputData.getXsltMap().get(XsltKey.of(direction, adapterType, false));
        if (xsltData == null) {
            xsltData = conversionInputData.getXsltMap().get(XsltKey.of(direction, AdapterType.ANY, false));
        }
        Map<String, String> properties = new LinkedHashMap<>();
        if (xsltData != null) {
            // The template gets the channel XML plus the iFlow technical name and the profile type
            // name, and readProperties turns its output into the property map.
            properties.putAll(BpmnBuilder.readProperties(xsltData.apply(
                BpmnBuilder.channelXml(channelData),
                Map.of(
                    "iflowTechnicalName", conversionInputData.getIflowParameters().getIflowTechnicalName(),
                    "profileType", conversionInputData.getMigrationOptions().getProfileType().name()
                )
            )));
        } else {
            properties.put("ComponentType", adapterType.getTitle());
            properties.put("Name", adapterType.getTitle());
            properties.put("direction", direction == CommunicationChannelDirection.SENDER ? "Sender" : "Receiver");
            if (direction == CommunicationChannelDirection.SENDER) {
                // Only sender adapters get an address here, and it is the iFlow URL.
                properties.put("address", conversionInputData.getIflowParameters().getUrl());
            }
            // Each channel attribute becomes an external parameter named prefix_attribute, and the
            // adapter property holds its placeholder; e.g. attribute Host with normalized ID P
            // gives parameter P_Host holding the value and property Host = {{P_Host}}.
            String parameterPrefix = MigrationUtils.normalizeName(channel.getCommunicationChannelID().toString());
            BpmnBuilder.readChannelAttributes(channelData).forEach((name, value) -> {
                String parameterName = parameterPrefix + "_" + name;
                result.getIflowExternalProperties().put(parameterName, value);
                properties.put(name, "{{" + parameterName + "}}");
            });
        }
        // Recorded with or without a template, so every channel-based adapter appears in the
        // channel mapping list.
        result.getChannelsMapping().add(new ChannelMapping(channel.getCommunicationChannelID().toString(), channel.getAdapterType(), direction, adapterType));
        return new MainProcessConversionResult.Adapter(adapterType, direction, channel.getCommunicationChannelID().toString(), properties);
    }

    /**
     * PI adapter types are matched to Cloud Integration ones by name, e.g. "IDoc_AAE" to IDoc;
     * File and FTP channels become SFTP, unknown types HTTP.
     */
    static AdapterType toCpiAdapterType(String piAdapterType) {
        // Upper-casing makes the match case-insensitive, and a null type becomes empty and falls
        // through to HTTP.
        String type = StringUtils.defaultString(piAdapterType).toUpperCase();
        if (type.startsWith("FILE") || type.startsWith("FTP")) {
            return AdapterType.SFTP;
        }
        // The first constant in declaration order whose name is a prefix of the type wins, so that
        // order matters when one name is a prefix of another; ANY is skipped.
        for (AdapterType adapterType : AdapterType.values()) {
            if (adapterType != AdapterType.ANY && type.startsWith(adapterType.name())) {
                return adapterType;
            }
        }
        return AdapterType.HTTP;
    }
}
