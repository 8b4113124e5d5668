/*
 * Writes the zip archives that record what a check converted into the configured archives folder,
 * and reads parts of them back. The build methods collect named entries into an ordered map. The
 * two operation mapping builders share writeOperationMappingArchive. Every builder ends in
 * writeArchive, which adds a timestamp to make the name unique and returns only the file name,
 * relative to piToCpiArchivesPath. The pipeline archive nests the archives already written for
 * each iFlow, so those must exist first. The readers parse the JSON check request, from an
 * extracted folder or from inside an archive.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Writes and reads the conversion archives in the archives folder: what a check converted, so
 * the migration builds the iFlows from the same data, and the user can download it.
 */
@Slf4j
@Getter
@Component
public class ConversionArchiveDataComponent {

    /**
     * FastDateFormat instances can be shared between threads, unlike SimpleDateFormat, so one
     * static instance serves concurrent checks; the pattern goes down to milliseconds.
     */
    private static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmssSSS");

    /**
     * The default is a relative path, so it resolves against the process working directory.
     */
    private final String piToCpiArchivesPath;

    private final ObjectMapper objectMapper;

    public ConversionArchiveDataComponent(
        @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
        ObjectMapper objectMapper
    ) {
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.objectMapper = objectMapper;
    }

    /**
     * The entries are the check request as JSON, the conversion input and resource list in Java
     * serialization, and the integrated configuration ID as UTF-8 text. Everything stored with
     * Java serialization must implement Serializable, and it can only be read back by compatible
     * versions of those classes.
     */
    public String buildArchiveForIntegrationObject(
        MigrationCheckRequest migrationCheckRequest,
        String iflowTechnicalName,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        ConversionInputData conversionInputData,
        int archiveNumber
    ) throws IOException {
        // LinkedHashMap keeps the insertion order, so writeArchive adds the entries in exactly
        // this order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(ConversionArchiveData.MIGRATION_CHECK_REQUEST_FILE, objectMapper.writeValueAsBytes(migrationCheckRequest));
        files.put(ConversionArchiveData.CONVERSION_INPUT_DATA_FILE, SerializationUtils.serialize(conversionInputData));
        files.put(ConversionArchiveData.RESOURCE_CONVERSION_INPUT_DATA_FILE, serializeList(resourceConversionInputDataList));
        files.put(ConversionArchiveData.OBJECT_NAME_FILE, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
            .getBytes(StandardCharsets.UTF_8));
        // For example, technical name "Orders" and archive number 2 give the base name "Orders-2",
        // and writeArchive then appends "-<timestamp>.zip".
        return writeArchive(String.format("%s-%d", iflowTechnicalName, archiveNumber), files);
    }

    /**
     * The pipeline archive holds the check request and the archive of every iFlow.
     */
    public String buildArchiveForPipelineAllProfile(
        List<MigrationResult.IFlowMigrationResult> iflowMigrationResults,
        MigrationCheckRequest migrationCheckRequest
    ) throws IOException {
        // Each nested archive is stored under its own file name at the root of the pipeline zip.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(ConversionArchiveData.MIGRATION_CHECK_REQUEST_FILE, objectMapper.writeValueAsBytes(migrationCheckRequest));
        for (MigrationResult.IFlowMigrationResult iflowMigrationResult : iflowMigrationResults) {
            String archiveName = iflowMigrationResult.getInputDataArchiveName();
            // Results with no archive name add no entry.
            if (archiveName != null) {
                // If a named archive is no longer in the folder, Files.readAllBytes throws, and
                // the whole pipeline archive fails.
                files.put(archiveName, Files.readAllBytes(Paths.get(piToCpiArchivesPath, archiveName)));
            }
        }
        // The base name is the formatted technical name prefix followed by "-pipeline".
        return writeArchive(FileNameFormatter.formatStringForFileName(migrationCheckRequest.getIflowTechnicalNamePrefix()) + "-pipeline", files);
    }

    /**
     * This reads from a folder, meaning an archive already extracted, not from the zip itself.
     */
    public MigrationCheckRequest getMigrationCheckRequestByPath(String folder) throws IOException {
        return objectMapper.readValue(Paths.get(folder, ConversionArchiveData.MIGRATION_CHECK_REQUEST_FILE).toFile(), MigrationCheckRequest.class);
    }

    public String buildArchiveForOperationMapping(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        String iflowName,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        TrackedObject operationMappingTrackedObject,
        OperationMappingEntity operationMappingEntity
    ) throws IOException {
        // The base name is "<iflowName>-<operation mapping name>".
        return writeOperationMappingArchive(
            iflowName + "-" + operationMappingTrackedObject.getName(), operationMappingMigrationCheckRequest,
            resourceConversionInputDataList, operationMappingTrackedObject, operationMappingEntity
        );
    }

    public String buildArchiveForB2BMigration(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        TrackedObject operationMappingTrackedObject,
        OperationMappingEntity operationMappingEntity
    ) throws IOException {
        // The base name is "B2B-<operation mapping name>", so B2B archives do not depend on an
        // iFlow name.
        return writeOperationMappingArchive(
            "B2B-" + operationMappingTrackedObject.getName(), operationMappingMigrationCheckRequest,
            resourceConversionInputDataList, operationMappingTrackedObject, operationMappingEntity
        );
    }

    public OperationMappingMigrationCheckRequest readOperationMappingMigrationCheckRequest(String archiveName) throws IOException {
        // Both paths are made absolute and normalized before they are compared, so that ".."
        // segments are resolved first.
        Path archivesFolder = Paths.get(piToCpiArchivesPath).toAbsolutePath().normalize();
        Path archive = archivesFolder.resolve(archiveName).normalize();
        // The archive must lie strictly inside the archives folder. A name such as "../x.zip" or
        // an absolute path elsewhere fails startsWith, and "" or "." equals the folder itself;
        // both throw an IOException.
        if (!archive.startsWith(archivesFolder) || archive.equals(archivesFolder)) {
            throw new IOException(String.format("Invalid archive name %s", archiveName));
        }
        try (ZipFile zipFile = new ZipFile(archive.toFile())) {
            // zip4j returns null for a missing entry, and this turns it into a descriptive
            // IOException.
            FileHeader fileHeader = zipFile.getFileHeader(ConversionArchiveData.OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_FILE);
            if (fileHeader == null) {
                throw new IOException(String.format("Archive %s has no operation mapping check request", archiveName));
            }
            // Only this one entry is parsed; the stream closes before the zip file does.
            try (InputStream in = zipFile.getInputStream(fileHeader)) {
                return objectMapper.readValue(in, OperationMappingMigrationCheckRequest.class);
            }
        }
    }

    /**
     * The built iFlow goes into the archive as well, so a download shows what was uploaded.
     */
    public void writeBundledModelToArchiveForDebugging(ZipFile zipFile, byte[] bundledModel, String iflowTechnicalName) throws IOException {
        // The caller owns zipFile and must close it; this method only appends an entry such as
        // "bundled-model-<formatted name>.zip".
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setFileNameInZip(String.format("bundled-model-%s.zip", FileNameFormatter.formatStringForFileName(iflowTechnicalName)));
        zipFile.addStream(new ByteArrayInputStream(bundledModel), zipParameters);
    }

    private String writeOperationMappingArchive(
        String name,
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        TrackedObject operationMappingTrackedObject,
        OperationMappingEntity operationMappingEntity
    ) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(ConversionArchiveData.OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_FILE, objectMapper.writeValueAsBytes(operationMappingMigrationCheckRequest));
        files.put(ConversionArchiveData.RESOURCE_CONVERSION_INPUT_DATA_FILE, serializeList(resourceConversionInputDataList));
        files.put(ConversionArchiveData.OBJECT_NAME_FILE, operationMappingTrackedObject.getName().getBytes(StandardCharsets.UTF_8));
        // The entity is optional, so "operation-mapping.json" is present only when it is non-null.
        if (operationMappingEntity != null) {
            files.put("operation-mapping.json", objectMapper.writeValueAsBytes(operationMappingEntity));
        }
        return writeArchive(name, files);
    }

    private static byte[] serializeList(List<ResourceConversionInputData> resourceConversionInputDataList) {
        // The List interface is not Serializable, so the data is copied into an ArrayList; the
        // stored type is then always ArrayList. A null list makes the copy throw, and a
        // non-serializable element makes serialization fail.
        return SerializationUtils.serialize((Serializable) new ArrayList<>(resourceConversionInputDataList));
    }

    /**
     * Archive names are unique by a timestamp and never contain ".zip" before the extension,
     * as the migration strips ".zip" to name the folder it extracts to.
     */
    private String writeArchive(String name, Map<String, byte[]> files) throws IOException {
        // Any ".zip" in the formatted name becomes "_zip", so ".zip" appears only once, as the
        // extension. For example, a formatted name "a.zip.b" gives "a_zip.b-<timestamp>.zip".
        String archiveName = String.format(
            "%s-%s.zip", FileNameFormatter.formatStringForFileName(name).replace(".zip", "_zip"), TIMESTAMP_FORMAT.format(System.currentTimeMillis())
        );
        Path archivesFolder = Paths.get(piToCpiArchivesPath);
        // createDirectories also creates any missing parent folders and does nothing when the
        // folder already exists.
        Files.createDirectories(archivesFolder);
        // try-with-resources closes the zip after all entries are added, so the returned name
        // points to a complete file.
        try (ZipFile zipFile = new ZipFile(archivesFolder.resolve(archiveName).toFile())) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setFileNameInZip(file.getKey());
                zipFile.addStream(new ByteArrayInputStream(file.getValue()), zipParameters);
            }
        }
        log.debug("Conversion archive {} is written", archiveName);
        return archiveName;
    }
}
