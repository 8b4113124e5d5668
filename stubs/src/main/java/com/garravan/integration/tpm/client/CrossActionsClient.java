// Stands in for CrossActionsClient of the maker's Trading Partner Management client library: imports TPM archives into <system folder>/tpm; uploads are kept in tpm/Upload, import tasks in tpm/ImportTask.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * An archive holds "<Kind>/<id>.JSON" entries (Company, TradingPartner, SystemInstance,
 * TradingPartnerAgreementV2, B2BScenarioDetails, Mig, ...); each is written to tpm/<Kind>/<id>.json,
 * overwriting what is there. ".DEP" entries only list dependencies and are not stored. An imported
 * agreement that was active becomes EDITED, a new one NONE. Imports run when they are started, so
 * a task is done when its id is returned.
 */
@Slf4j
public class CrossActionsClient extends AbstractTpmClient {

    private static final String IMPORT_TASK = "ImportTask";

    private static final String UPLOAD = "Upload";

    public CrossActionsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    // Returns the id under which the archive is kept for the import.
    public String uploadAgreementsArchive(RequestContext requestContext, byte[] archive) {
        readArchive(archive);
        String uploadId = newId();
        try {
            Path folder = Files.createDirectories(folder(requestContext, UPLOAD));
            Files.write(folder.resolve(uploadId + ".zip"), archive);
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot store the uploaded archive", ex);
        }
        return uploadId;
    }

    // Imports the uploaded archive named in the task input and returns the task id.
    public String executeAgreementsArchiveImport(RequestContext requestContext, ImportRequest importRequest) {
        if (!"IMPORT".equals(importRequest.getAction()) || importRequest.getTaskInput().isEmpty()) {
            throw new ClientIntegrationException("An import request needs the IMPORT action and an uploaded archive");
        }
        Path upload = folder(requestContext, UPLOAD).resolve(importRequest.getTaskInput().get(0).getId() + ".zip");
        byte[] archive;
        try {
            archive = Files.readAllBytes(upload);
        } catch (IOException ex) {
            throw new ClientIntegrationException("Uploaded archive " + importRequest.getTaskInput().get(0).getId() + " is not found", ex);
        }

        ImportTaskResult result = new ImportTaskResult();
        result.setTaskId(newId());
        for (Map.Entry<String, byte[]> entry : readArchive(archive).entrySet()) {
            String[] kindAndFile = entry.getKey().split("/", 2);
            if (kindAndFile.length < 2 || !kindAndFile[0].matches("\\w+") || !kindAndFile[1].toLowerCase().endsWith(".json")) {
                continue;
            }
            String kind = kindAndFile[0];
            String id = kindAndFile[1].substring(0, kindAndFile[1].length() - ".json".length());
            try {
                JsonNode node = TPM_JSON.readTree(entry.getValue());
                if (node instanceof ObjectNode objectNode && AgreementClient.KIND.equals(kind)) {
                    keepLifeCycle(requestContext, id, objectNode);
                }
                write(requestContext, kind, id, node);
                if (AgreementClient.KIND.equals(kind)) {
                    result.getLogEntries().put(id, new ImportTaskResult.LogEntry("COMPLETED", "Agreement is imported"));
                }
            } catch (IOException | ClientIntegrationException ex) {
                log.warn("Cannot import {}: {}", entry.getKey(), ex.getMessage());
                if (AgreementClient.KIND.equals(kind)) {
                    result.getLogEntries().put(id, new ImportTaskResult.LogEntry("FAILED", ex.getMessage()));
                }
            }
        }
        boolean failed = result.getLogEntries().values().stream().anyMatch(logEntry -> "FAILED".equals(logEntry.getLogStatus()));
        result.setOverallTaskStatus(failed ? "FAILED" : "COMPLETED");
        write(requestContext, IMPORT_TASK, result.getTaskId(), TPM_JSON.valueToTree(result));
        return result.getTaskId();
    }

    public ImportTaskResult getTaskStatus(RequestContext requestContext, String taskId) {
        return convert(require(requestContext, IMPORT_TASK, taskId), ImportTaskResult.class);
    }

    private static void keepLifeCycle(RequestContext requestContext, String agreementId, ObjectNode imported) {
        ObjectNode existing = read(requestContext, AgreementClient.KIND, agreementId);
        ObjectNode lifeCycle = imported.putObject(AgreementClient.LIFE_CYCLE);
        boolean activated = existing != null && existing.path(AgreementClient.LIFE_CYCLE).path("Activated").asBoolean(false);
        lifeCycle.put("Activated", activated);
        lifeCycle.put("UpdatedStatus", activated ? "EDITED" : "NONE");
    }

    private static Map<String, byte[]> readArchive(byte[] archive) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("The archive is not a readable zip file", ex);
        }
        if (entries.isEmpty()) {
            throw new ClientIntegrationException("The archive is empty or not a zip file");
        }
        return entries;
    }
}
