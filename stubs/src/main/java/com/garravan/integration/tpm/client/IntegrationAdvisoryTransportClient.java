// Stands in for IntegrationAdvisoryTransportClient of the maker's Trading Partner Management client library: exports MIG/MAG versions of one stand-in tenant and imports them into the Mig/Mag folders of another.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.CheckResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ExportRequest;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ImportArchiveResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.IntegrationAdvisoryObjectImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.MagVersionImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.MigVersionImportResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The export archive holds "manifest.json" ({"Migs", "Mags", "Msgs", "Ptss", "Dependencies"}, one
 * summary per version) and each version as "Mig/<ObjectGUID>.json", "Mag/...", "Msg/...",
 * "Pts/<n>.json". The consistency check answers {"Value": {"Migs": [...], "Mags": [...]}} with a
 * "CheckResult" and "UserSelected" per version; the import stores the selected versions.
 */
public class IntegrationAdvisoryTransportClient extends AbstractTpmClient {

    private static final String MANIFEST = "manifest.json";

    private static final String VERSION_ID = "ObjectGUID";

    private static final Map<String, String> MANIFEST_KEY_TO_FOLDER = Map.of("Migs", MigClient.KIND, "Mags", MagClient.KIND, "Msgs", "Msg", "Ptss", "Pts");

    public IntegrationAdvisoryTransportClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public byte[] export(RequestContext requestContext, ExportRequest exportRequest) {
        Map<String, List<Map<String, Object>>> versionsByKey = new LinkedHashMap<>();
        versionsByKey.put("Migs", exportRequest.getMigs());
        versionsByKey.put("Mags", exportRequest.getMags());
        versionsByKey.put("Msgs", exportRequest.getMsgs());
        versionsByKey.put("Ptss", exportRequest.getPtss());

        ObjectNode manifest = TPM_JSON.createObjectNode();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        versionsByKey.forEach((key, versions) -> {
            ArrayNode summaries = manifest.putArray(key);
            for (int i = 0; i < versions.size(); i++) {
                ObjectNode version = TPM_JSON.valueToTree(versions.get(i));
                String fileId = version.hasNonNull(VERSION_ID) ? text(version, VERSION_ID) : String.valueOf(i);
                ObjectNode summary = summaries.addObject();
                for (String field : List.of(VERSION_ID, ID, "Name", "Version", "ImportCorrelationGroupId", "ImportCorrelationObjectId")) {
                    if (version.hasNonNull(field)) {
                        summary.set(field, version.get(field));
                    }
                }
                summary.put("File", MANIFEST_KEY_TO_FOLDER.get(key) + "/" + fileId + ".json");
                entries.put(summary.get("File").asText(), raw(version).getBytes(StandardCharsets.UTF_8));
            }
        });
        manifest.set("Dependencies", TPM_JSON.valueToTree(exportRequest.getDependencies()));
        entries.put(MANIFEST, raw(manifest).getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    // A version whose import correlation object already exists on this tenant would be overwritten.
    public byte[] consistencyCheck(RequestContext requestContext, String manifest) {
        JsonNode manifestNode;
        try {
            manifestNode = TPM_JSON.readTree(manifest);
        } catch (IOException ex) {
            throw new ClientIntegrationException("The manifest is not JSON", ex);
        }
        ObjectNode response = TPM_JSON.createObjectNode();
        ObjectNode value = response.putObject("Value");
        for (String key : List.of("Migs", "Mags")) {
            String folder = MANIFEST_KEY_TO_FOLDER.get(key);
            ArrayNode checked = value.putArray(key);
            for (JsonNode summary : manifestNode.path(key)) {
                ObjectNode entry = ((ObjectNode) summary).deepCopy();
                String correlationId = text(entry, "ImportCorrelationObjectId");
                boolean exists = readAll(requestContext, folder).stream().anyMatch(version -> Objects.equals(correlationId, text(version, "ImportCorrelationObjectId")));
                CheckResult checkResult = new CheckResult();
                checkResult.setOverallResult(exists ? "IMPORTABLE_UPDATE_SEVERE" : "IMPORTABLE_NEW");
                checkResult.setOverallStatus(exists ? "SEVERE_WARNING" : "OK");
                CheckResult.CheckResultDetails details = new CheckResult.CheckResultDetails();
                details.setArtifactName(text(entry, "Name"));
                details.setArtifact(text(entry, VERSION_ID));
                details.setResult(checkResult.getOverallResult());
                details.setMessageKey(exists ? "OBJECT_EXISTS_AND_WILL_BE_OVERWRITTEN" : "OBJECT_IS_NEW");
                checkResult.getDetails().add(details);
                entry.set("CheckResult", TPM_JSON.valueToTree(checkResult));
                entry.put("UserSelected", !exists);
                checked.add(entry);
            }
        }
        for (String key : List.of("Msgs", "Ptss", "Dependencies", "TypeOfImport")) {
            if (manifestNode.has(key)) {
                response.set(key, manifestNode.get(key));
            }
        }
        return raw(response).getBytes(StandardCharsets.UTF_8);
    }

    // Stores the versions the checked manifest selects; the others are reported as not imported.
    public ImportArchiveResult importIntegrationAdvisoryObjects(RequestContext requestContext, byte[] archive) {
        Map<String, byte[]> entries = unzip(archive);
        JsonNode manifest;
        try {
            manifest = TPM_JSON.readTree(entries.getOrDefault(MANIFEST, new byte[0]));
        } catch (IOException ex) {
            throw new ClientIntegrationException("The archive has no readable manifest", ex);
        }
        if (manifest == null || !manifest.has("Value")) {
            throw new ClientIntegrationException("The archive's manifest holds no consistency check result");
        }
        ImportArchiveResult result = new ImportArchiveResult();
        importVersions(requestContext, manifest.path("Value").path("Migs"), MigClient.KIND, entries, MigVersionImportResult::new, result.getValue().getMigs());
        importVersions(requestContext, manifest.path("Value").path("Mags"), MagClient.KIND, entries, MagVersionImportResult::new, result.getValue().getMags());
        return result;
    }

    private static <T extends IntegrationAdvisoryObjectImportResult> void importVersions(
        RequestContext requestContext,
        JsonNode checkedVersions,
        String folder,
        Map<String, byte[]> entries,
        Supplier<T> resultFactory,
        List<T> results
    ) {
        for (JsonNode checked : checkedVersions) {
            T result = resultFactory.get();
            result.setName(text(checked, "Name"));
            result.setVersionId(text(checked, VERSION_ID));
            result.setImportCorrelationObjectId(text(checked, "ImportCorrelationObjectId"));
            result.setCheckResult(convert(checked.path("CheckResult"), CheckResult.class));
            ImportResult importResult = new ImportResult();
            byte[] content = entries.get(text(checked, "File"));
            if (checked.path("UserSelected").asBoolean(false) && content != null) {
                try {
                    write(requestContext, folder, result.getVersionId(), TPM_JSON.readTree(content));
                    importResult.setOverallResult("SUCCESS");
                } catch (IOException | ClientIntegrationException ex) {
                    importResult.setOverallResult("NOT_IMPORTED");
                }
            } else {
                importResult.setOverallResult("NOT_IMPORTED");
            }
            ImportResult.ImportResultDetails details = new ImportResult.ImportResultDetails();
            details.setArtifactName(result.getName());
            details.setArtifact(result.getVersionId());
            details.setResult(importResult.getOverallResult());
            details.setMessageKey(content == null ? "VERSION_MISSING_IN_ARCHIVE" : "UserSelected=" + checked.path("UserSelected").asBoolean(false));
            importResult.getDetails().add(details);
            result.setImportResult(importResult);
            results.add(result);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(result)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot build the export archive", ex);
        }
        return result.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] archive) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("The archive is not a readable zip file", ex);
        }
        return entries;
    }
}
