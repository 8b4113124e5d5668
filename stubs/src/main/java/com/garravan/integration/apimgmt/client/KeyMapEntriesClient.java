// Stands in for KeyMapEntriesClient of the maker's API Management client library; each key value map is <system folder>/apimanagement/keyvaluemaps/<map>.json, a JSON object of entry name to value.
package com.garravan.integration.apimgmt.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeyMapEntriesClient {

    private static final String SUFFIX = ".json";

    private final ObjectMapper objectMapper = new ObjectMapper();

    // The stand-in reads folders, so the HTTP settings are not needed.
    public KeyMapEntriesClient(HttpClientsFactory httpClientsFactory) {
    }

    // Names of all key value maps of the system.
    public List<String> getKeyMapEntries(RequestContext requestContext) {
        Path folder = ApiManagementFolder.of(requestContext, "keyvaluemaps");
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString())
                .filter(name -> name.endsWith(SUFFIX))
                .map(name -> name.substring(0, name.length() - SUFFIX.length()))
                .sorted()
                .toList();
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot list key value maps", ex);
        }
    }

    public List<KeyMapEntryValue> getKeyMapEntryValues(String keyMapName, RequestContext requestContext) {
        log.debug("#getKeyMapEntryValues: {}", keyMapName);
        Path file = ApiManagementFolder.of(requestContext, "keyvaluemaps").resolve(keyMapName + SUFFIX);
        if (!Files.isRegularFile(file)) {
            throw new ClientIntegrationException(String.format("Key value map %s is not found", keyMapName));
        }
        try {
            LinkedHashMap<String, String> entries = objectMapper.readValue(file.toFile(), new TypeReference<LinkedHashMap<String, String>>() {
            });
            List<KeyMapEntryValue> values = new ArrayList<>();
            entries.forEach((name, value) -> values.add(new KeyMapEntryValue(name, value)));
            return values;
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot read key value map %s", keyMapName), ex);
        }
    }

    // Replaces the entries of the map, creating it when it does not exist; returns the map's new modification time.
    public Date updateKeyMapEntries(String keyMapName, List<KeyMapEntryValue> keyMapEntryValues, RequestContext requestContext) {
        log.debug("#updateKeyMapEntries: {}", keyMapName);
        Path file = ApiManagementFolder.of(requestContext, "keyvaluemaps").resolve(keyMapName + SUFFIX);
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        keyMapEntryValues.forEach(keyMapEntryValue -> entries.put(keyMapEntryValue.getName(), keyMapEntryValue.getValue()));
        try {
            Files.createDirectories(file.getParent());
            objectMapper.writeValue(file.toFile(), entries);
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot store key value map %s", keyMapName), ex);
        }
        return getKeyMapModificationDate(keyMapName, requestContext);
    }

    public void deleteKeyMap(String keyMapName, RequestContext requestContext) {
        log.debug("#deleteKeyMap: {}", keyMapName);
        try {
            Files.deleteIfExists(ApiManagementFolder.of(requestContext, "keyvaluemaps").resolve(keyMapName + SUFFIX));
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot delete key value map %s", keyMapName), ex);
        }
    }

    // The time the map was last changed on the system.
    public Date getKeyMapModificationDate(String keyMapName, RequestContext requestContext) {
        return ApiManagementFolder.modificationDate(ApiManagementFolder.of(requestContext, "keyvaluemaps").resolve(keyMapName + SUFFIX));
    }
}
