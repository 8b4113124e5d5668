package com.garravan.irt.common.model.apimanagementobjectmodel;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;

/**
 * An API proxy archive; its target endpoint definitions and the base path under which its proxy
 * endpoint is called are read when the model is created.
 */
@Getter
public class ApiProxyModel extends ApiManagementObjectModel {

    private static final String TARGET_ENDPOINT_FOLDER = "TargetEndpoint/";

    private static final String PROXY_ENDPOINT_FOLDER = "ProxyEndpoint/";

    /**
     * Takes the first token between the tags and trims the whitespace around it, e.g. "<base_path>
     * /v1/orders </base_path>" gives "/v1/orders".
     */
    private static final Pattern BASE_PATH = Pattern.compile("<base_path>\\s*([^<\\s]+)\\s*</base_path>");

    // Path of each target endpoint file in the archive to its content, in archive order.
    private final Map<String, byte[]> targetEndPointFiles;

    // Path of the proxy on the system's runtime host, null when the archive names none.
    private final String basePath;

    private ApiProxyModel(String name, byte[] bundledModel, Map<String, byte[]> targetEndPointFiles, String basePath) {
        super(name, bundledModel);
        this.targetEndPointFiles = targetEndPointFiles;
        this.basePath = basePath;
    }

    /**
     * A null archive throws NullPointerException. An archive without matching entries gives an
     * empty map and a null base path.
     */
    public static ApiProxyModel create(String name, byte[] apiProxyArchive) {
        Map<String, byte[]> targetEndPointFiles = new LinkedHashMap<>();
        String basePath = null;
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(apiProxyArchive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // The folder name may appear anywhere in the entry path. This check runs first, so
                // a path holding both folder names counts as a target endpoint.
                if (!entry.isDirectory() && entry.getName().contains(TARGET_ENDPOINT_FOLDER)) {
                    targetEndPointFiles.put(entry.getName(), zipInputStream.readAllBytes());
                } else if (!entry.isDirectory() && basePath == null && entry.getName().contains(PROXY_ENDPOINT_FOLDER)) {
                    Matcher matcher = BASE_PATH.matcher(new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
                    basePath = matcher.find() ? matcher.group(1) : null;
                }
            }
        } catch (IOException ex) {
            // Wrapped unchecked, with the proxy name in the message, so callers need not handle
            // IOException.
            throw new ApplicationModelException(String.format("Couldn't read archive of API proxy %s: %s", name, ex.getMessage()), ex);
        }
        return new ApiProxyModel(name, apiProxyArchive, targetEndPointFiles, basePath);
    }
}
