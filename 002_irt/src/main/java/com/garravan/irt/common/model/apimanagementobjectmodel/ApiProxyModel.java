package com.garravan.irt.common.model.apimanagementobjectmodel;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;

/**
 * An API proxy archive; its target endpoint definitions are read when the model is created.
 */
@Getter
public class ApiProxyModel extends ApiManagementObjectModel {

    private static final String TARGET_ENDPOINT_FOLDER = "TargetEndpoint/";

    // Path of each target endpoint file in the archive to its content, in archive order.
    private final Map<String, byte[]> targetEndPointFiles;

    private ApiProxyModel(String name, byte[] bundledModel, Map<String, byte[]> targetEndPointFiles) {
        super(name, bundledModel);
        this.targetEndPointFiles = targetEndPointFiles;
    }

    public static ApiProxyModel create(String name, byte[] apiProxyArchive) {
        Map<String, byte[]> targetEndPointFiles = new LinkedHashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(apiProxyArchive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().contains(TARGET_ENDPOINT_FOLDER)) {
                    targetEndPointFiles.put(entry.getName(), zipInputStream.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Couldn't read archive of API proxy %s: %s", name, ex.getMessage()), ex);
        }
        return new ApiProxyModel(name, apiProxyArchive, targetEndPointFiles);
    }
}
