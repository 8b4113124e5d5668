package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A PI message mapping with everything it refers to: message types with WSDLs, external
 * definitions, IDocs, RFC messages and function libraries.
 */
@Getter
@Setter
public class MessageMappingInputData extends ResourceConversionInputData {

    private MessageMappingMetadata messageMappingMetadata;

    private byte[] piMessageMappingDescriptor;

    private byte[] piMessageMappingPayload;

    /**
     * These collections are final, so Lombok generates no setters for them. Callers fill them
     * through the getters.
     */
    private final List<ExternalDefinitionEntity> externalDefinitionPayloads = new ArrayList<>();

    private final List<PiFunctionLibrary> piFunctionLibraries = new ArrayList<>();

    private final List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();

    private final List<PayloadEntity> iDocPayloads = new ArrayList<>();

    private final Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();

    @Override
    public ResourceConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry) {
        // The converter receives only the payload bytes keyed by oid; the file names in
        // PayloadEntity are dropped. The IDoc list keeps its order but also loses its file names.
        Map<String, byte[]> rfcMessages = new HashMap<>();
        rfcMessageOidToRfcMessagePayloadMap.forEach((oid, payloadEntity) -> rfcMessages.put(oid, payloadEntity.getPayload()));
        // messageMappingMetadata must be set before this call, because its name is read here.
        return new MessageMappingConverter(
            piMessageMappingDescriptor, piMessageMappingPayload, messageMappingMetadata.getName(), sharedArtifactRegistry
        )
            .withMigrationLogData(migrationLogData)
            .withExternalDefinitions(externalDefinitionPayloads)
            .withPiFunctionLibraries(piFunctionLibraries)
            .withIDocs(iDocPayloads.stream().map(PayloadEntity::getPayload).toList())
            .withRfcMessages(rfcMessages)
            .withWsdlPayloads(messageTypeWithWsdlList);
    }

    @Getter
    @AllArgsConstructor
    public static class MessageMappingMetadata implements Serializable {

        private final String name;
    }
}
