/*
 * The converter is built with the mapping's descriptor, payload, name and shared artifact
 * registry. The with methods then optionally supply schemas, libraries and a log; each replaces a
 * default and returns the same converter. convert puts the mapping file, each schema and each
 * Groovy library script into one result, keyed by bundle folder plus file name. For every file,
 * the registry is asked for a shared artifact of the same file name and type, and a match replaces
 * the content taken from PI.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Converts a PI message mapping into a Cloud Integration message mapping. Cloud Integration reads
 * the mapping model of PI as it is, so the mapping is taken over with the schemas it refers to
 * (WSDLs of message types and external definitions, IDoc and RFC structures) and its function
 * libraries as Groovy scripts or as references to CPI function libraries.
 */
public class MessageMappingConverter implements ResourceConverter {

    @Getter
    private final byte[] piMessageMappingDescriptor;
    @Getter
    private final byte[] piMessageMappingPayload;
    private final String messageMappingName;
    private final SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Each collection starts empty and the log starts as a fresh instance, so convert runs without
     * any with call; this class does not expose that default log.
     */
    private MigrationLogData migrationLogData = new MigrationLogData();
    private List<ExternalDefinitionEntity> externalDefinitions = new ArrayList<>();
    private List<PiFunctionLibrary> piFunctionLibraries = new ArrayList<>();
    private List<byte[]> iDocs = new ArrayList<>();
    private Map<String, byte[]> rfcMessages = new HashMap<>();
    private List<MessageTypeWithWsdl> messageTypesWithWsdl = new ArrayList<>();

    public MessageMappingConverter(
        byte[] piMessageMappingDescriptor,
        byte[] piMessageMappingPayload,
        String messageMappingName,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        this.piMessageMappingDescriptor = piMessageMappingDescriptor;
        this.piMessageMappingPayload = piMessageMappingPayload;
        this.messageMappingName = messageMappingName;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
    }

    /**
     * OperationMappingEnricher appends ".mmap" to the same name to get a step's file name, so both
     * sides must build the name this way for the step to point at the file written here.
     */
    public static String buildMappingName(String messageMappingTrackedObjectName) {
        return FileNameFormatter.formatStringForFileName(MigrationUtils.getFirstPartOfString(messageMappingTrackedObjectName));
    }

    public MessageMappingConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * This and the following with methods store what is passed without a copy; passing null makes
     * convert throw NullPointerException when it iterates that collection.
     */
    public MessageMappingConverter withExternalDefinitions(List<ExternalDefinitionEntity> externalDefinitions) {
        this.externalDefinitions = externalDefinitions;
        return this;
    }

    public MessageMappingConverter withPiFunctionLibraries(List<PiFunctionLibrary> piFunctionLibraries) {
        this.piFunctionLibraries = piFunctionLibraries;
        return this;
    }

    public MessageMappingConverter withIDocs(List<byte[]> iDocs) {
        this.iDocs = iDocs;
        return this;
    }

    public MessageMappingConverter withRfcMessages(Map<String, byte[]> rfcMessages) {
        this.rfcMessages = rfcMessages;
        return this;
    }

    public MessageMappingConverter withWsdlPayloads(List<MessageTypeWithWsdl> messageTypesWithWsdl) {
        this.messageTypesWithWsdl = messageTypesWithWsdl;
        return this;
    }

    @Override
    public MessageMappingConversionResult convert() {
        // Null or zero-length content stops the conversion with a ConversionException before any
        // file or log message is produced.
        if (ArrayUtils.isEmpty(piMessageMappingPayload)) {
            throw new ConversionException(String.format("Message mapping %s has no mapping content", messageMappingName));
        }
        String mappingName = buildMappingName(messageMappingName);
        // For example, a built name MM_Order gives the path MAPPING_FOLDER + "MM_Order.mmap".
        String mappingFilePath = ResourceConversionResult.MAPPING_FOLDER + mappingName + ".mmap";
        MessageMappingConversionResult result = new MessageMappingConversionResult(mappingName, mappingFilePath);
        // The registry is matched by file name without the folder and by type; a non-null match
        // replaces the PI payload while the path stays the same.
        byte[] sharedMapping = sharedArtifactRegistry.matchWithSharedArtifact(mappingName + ".mmap", TrackedObjectType.MAPPING);
        result.getFiles().put(mappingFilePath, sharedMapping != null ? sharedMapping : piMessageMappingPayload);

        for (MessageTypeWithWsdl messageTypeWithWsdl : messageTypesWithWsdl) {
            addSchema(result, ResourceConversionResult.WSDL_FOLDER, messageTypeWithWsdl.getMessageTypeName(), ".wsdl", messageTypeWithWsdl.getWsdlPayload());
        }
        for (ExternalDefinitionEntity externalDefinition : externalDefinitions) {
            // The external WSDL is preferred and the XI object payload is the fallback; if both
            // are null, addSchema only logs a warning.
            byte[] payload = externalDefinition.getExternalWsdlPayload() != null
                ? externalDefinition.getExternalWsdlPayload()
                : externalDefinition.getXiObjectPayload();
            addSchema(result, ResourceConversionResult.WSDL_FOLDER, externalDefinition.getExternalDefinitionMetadata().getName(), ".wsdl", payload);
        }
        // The IDoc payloads carry no names here, so they are numbered from 1 after the mapping,
        // e.g. MM_Order_IDoc_1 and MM_Order_IDoc_2 for two IDocs, before addSchema formats the
        // name.
        for (int i = 0; i < iDocs.size(); i++) {
            addSchema(result, ResourceConversionResult.SCHEMA_FOLDER, mappingName + "_IDoc_" + (i + 1), ".xsd", iDocs.get(i));
        }
        // RFC schemas are named RFC_ plus their map key and are added in the iteration order of
        // the map passed in.
        rfcMessages.forEach((oid, payload) -> addSchema(result, ResourceConversionResult.SCHEMA_FOLDER, "RFC_" + oid, ".xsd", payload));

        for (PiFunctionLibrary piFunctionLibrary : piFunctionLibraries) {
            convertFunctionLibrary(result, piFunctionLibrary);
        }
        return result;
    }

    private void addSchema(MessageMappingConversionResult result, String folder, String name, String extension, byte[] payload) {
        // A missing schema is not fatal: a warning is logged against the mapping name and the
        // remaining files are still produced.
        if (payload == null) {
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.WARNING, MigrationLogStage.MESSAGE_MAPPING_CONVERSION,
                String.format("Schema %s has no content and is not added", name), messageMappingName
            );
            return;
        }
        // The name is reduced to its first part and formatted the same way as the mapping name
        // before the extension is added, so the registry lookup and the bundle use the same file
        // name.
        String fileName = FileNameFormatter.formatStringForFileName(MigrationUtils.getFirstPartOfString(name)) + extension;
        byte[] sharedSchema = sharedArtifactRegistry.matchWithSharedArtifact(fileName, TrackedObjectType.SCHEMA);
        result.getFiles().put(folder + fileName, sharedSchema != null ? sharedSchema : payload);
    }

    /**
     * Libraries kept as Groovy get one script with all their functions; libraries replaced by CPI
     * function libraries are used from there and add nothing to the bundle.
     */
    private void convertFunctionLibrary(MessageMappingConversionResult result, PiFunctionLibrary piFunctionLibrary) {
        String libraryName = piFunctionLibrary.getEsrObject().getName();
        // Any other mode returns here after an INFO note, so the library payload is never parsed.
        if (piFunctionLibrary.getMode() != PiFunctionLibrary.Mode.GARRAVAN_GROOVY_SCRIPT) {
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.INFO, MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                "Functions are taken from CPI function libraries", libraryName
            );
            return;
        }
        String scriptFileName = MigrationUtils.buildGroovyScriptName(piFunctionLibrary.getEsrObject()) + ".groovy";
        byte[] sharedScript = sharedArtifactRegistry.matchWithSharedArtifact(scriptFileName, TrackedObjectType.SCRIPT);
        // A shared script with the same file name is used as is, and the PI library is then not
        // parsed at all.
        if (sharedScript == null) {
            // The script starts with a comment line naming the library, and each function follows
            // after an extra line break; two functions f and g give the header, a blank line, f's
            // def block, a blank line, then g's def block.
            StringBuilder script = new StringBuilder(String.format("// Functions of the PI function library %s%n", libraryName));
            new UserDefinedFunctionParser(new FunctionBuilder(), migrationLogData)
                .parseFunctionLibraryAndReturnFunctionDataList(piFunctionLibrary.getPayload())
                .forEach(functionData -> script.append(System.lineSeparator()).append(functionData.getGroovyCode()));
            // Encoded as UTF-8 so that non-ASCII characters in function bodies are kept.
            sharedScript = script.toString().getBytes(StandardCharsets.UTF_8);
        }
        result.getFiles().put(ResourceConversionResult.SCRIPT_FOLDER + scriptFileName, sharedScript);
    }
}
