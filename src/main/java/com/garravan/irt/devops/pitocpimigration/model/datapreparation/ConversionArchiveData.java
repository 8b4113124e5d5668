package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The content of a conversion archive written by a check: the check request as JSON, the input
 * data of the iFlow and of its resources, and the name of the migrated object.
 */
@Getter
public class ConversionArchiveData {

    public static final String MIGRATION_CHECK_REQUEST_FILE = "migration-check-request.json";
    public static final String OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_FILE = "operation-mapping-migration-check-request.json";
    public static final String CONVERSION_INPUT_DATA_FILE = "conversion-input-data.ser";
    public static final String RESOURCE_CONVERSION_INPUT_DATA_FILE = "resource-conversion-input-data.ser";
    public static final String OBJECT_NAME_FILE = "object-name.txt";

    /**
     * Only classes of the program and of the JDK are read back from an archive.
     */
    private static final ObjectInputFilter INPUT_FILTER = ObjectInputFilter.Config.createFilter("com.garravan.**;java.**;!*");

    private MigrationCheckRequest migrationCheckRequest;

    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    private ConversionInputData conversionInputData;

    private List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();

    private String objectName;

    @SuppressWarnings("unchecked")
    public static ConversionArchiveData parseFolder(String folder, ObjectMapper objectMapper) throws IOException {
        Path folderPath = Paths.get(folder);
        ConversionArchiveData data = new ConversionArchiveData();
        Path migrationCheckRequest = folderPath.resolve(MIGRATION_CHECK_REQUEST_FILE);
        if (Files.exists(migrationCheckRequest)) {
            data.migrationCheckRequest = objectMapper.readValue(migrationCheckRequest.toFile(), MigrationCheckRequest.class);
        }
        Path operationMappingMigrationCheckRequest = folderPath.resolve(OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_FILE);
        if (Files.exists(operationMappingMigrationCheckRequest)) {
            data.operationMappingMigrationCheckRequest = objectMapper.readValue(
                operationMappingMigrationCheckRequest.toFile(), OperationMappingMigrationCheckRequest.class
            );
        }
        Path conversionInputData = folderPath.resolve(CONVERSION_INPUT_DATA_FILE);
        if (Files.exists(conversionInputData)) {
            data.conversionInputData = (ConversionInputData) readObject(conversionInputData);
        }
        Path resourceConversionInputData = folderPath.resolve(RESOURCE_CONVERSION_INPUT_DATA_FILE);
        if (Files.exists(resourceConversionInputData)) {
            // The cast is unchecked, so an element of the wrong type fails with ClassCastException
            // only when it is read.
            data.resourceConversionInputDataList = (List<ResourceConversionInputData>) readObject(resourceConversionInputData);
        }
        Path objectName = folderPath.resolve(OBJECT_NAME_FILE);
        if (Files.exists(objectName)) {
            // The whole file is read as the name, including any trailing line break.
            data.objectName = Files.readString(objectName, StandardCharsets.UTF_8);
        }
        return data;
    }

    private static Object readObject(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file); ObjectInputStream objectIn = new ObjectInputStream(in)) {
            // The filter is set before readObject. A class outside com.garravan or java packages
            // is rejected with InvalidClassException, an IOException, so it leaves parseFolder as
            // that exception and not as ApplicationException.
            objectIn.setObjectInputFilter(INPUT_FILTER);
            return objectIn.readObject();
        } catch (ClassNotFoundException ex) {
            throw new ApplicationException(String.format("Can't read %s of the conversion archive", file.getFileName()), ex);
        }
    }
}
