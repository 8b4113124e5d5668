// Stands in for DataStoreEntriesClient of the maker's Cloud Integration client library; reads data store entries from the stand-in tenant folder (data-stores/<store>/).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.integration.cpi.stub.Tenant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An entry is data-stores/<store>/<entry id>.json (its metadata), <entry id>.body (the stored
 * message) and optionally <entry id>.headers.json (its headers as name/value pairs).
 */
public class DataStoreEntriesClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public DataStoreEntriesClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<DataStoreEntry> getDataStoreEntriesByMessageId(RequestContext requestContext, String messageId) {
        Tenant tenant = Tenant.of(requestContext);
        List<DataStoreEntry> entries = new ArrayList<>();
        for (Path store : tenant.children(tenant.path("data-stores"))) {
            for (Path file : tenant.children(store)) {
                String fileName = file.getFileName().toString();
                if (fileName.endsWith(".json") && !fileName.endsWith(".headers.json")) {
                    tenant.find(file, DataStoreEntry.class)
                        .filter(entry -> Objects.equals(entry.getMessageId(), messageId))
                        .ifPresent(entry -> {
                            entry.setDataStoreName(Tenant.nameOf(store));
                            entry.setPayloadType(AdditionalPayloadEntry.PayloadType.DATA_STORE_ENTRY);
                            entries.add(entry);
                        });
                }
            }
        }
        return entries;
    }

    public DataStoreEntryPayload getDataStoreEntryPayload(RequestContext requestContext, DataStoreEntry dataStoreEntry) {
        return getDataStoreEntryPayload(requestContext, dataStoreEntry.getId(), dataStoreEntry.getDataStoreName(), dataStoreEntry.getIntegrationFlow(), null);
    }

    // Entries are found by store name and id; the iFlow and type only narrow the store on a real tenant.
    public DataStoreEntryPayload getDataStoreEntryPayload(RequestContext requestContext, String entryId, String dataStoreName, String integrationFlow, String type) {
        Tenant tenant = Tenant.of(requestContext);
        Path store = tenant.path("data-stores", dataStoreName);
        String fileName = Tenant.fileName(entryId);
        byte[] body = tenant.readBytes(store.resolve(fileName + ".body"), "Data store entry " + entryId + " of " + dataStoreName);
        List<MessageRunStepProperty> headers = tenant.readList(store.resolve(fileName + ".headers.json"), MessageRunStepProperty.class);

        DataStoreEntryPayload payload = new DataStoreEntryPayload();
        payload.setBody(body);
        payload.setHeaders(headers);
        payload.setFullArchive(archive(body, headers));
        return payload;
    }

    private static byte[] archive(byte[] body, List<MessageRunStepProperty> headers) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("body"));
            zip.write(body);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("headers.prop"));
            StringBuilder properties = new StringBuilder();
            headers.forEach(header -> properties.append(header.getName()).append('=').append(header.getValue()).append('\n'));
            zip.write(properties.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot pack data store entry", e);
        }
        return bytes.toByteArray();
    }
}
