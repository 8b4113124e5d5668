// Stands in for the program's RFC proxy iFlow on a Cloud Integration tenant and the ABAP integration engine behind its RFC destinations.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static com.garravan.integration.standin.SystemStandInServer.StandInException;
import static com.garravan.integration.standin.SystemStandInServer.body;
import static com.garravan.integration.standin.SystemStandInServer.files;
import static com.garravan.integration.standin.SystemStandInServer.inside;
import static com.garravan.integration.standin.SystemStandInServer.readProperties;
import static com.garravan.integration.standin.SystemStandInServer.requireMethod;
import static com.garravan.integration.standin.SystemStandInServer.send;

/**
 * A destination is rfc/{destination}/: each message of the integration engine is a
 * {name}.properties row of SXMB_GET_MESSAGE_LIST (MSGGUID, PARENTMSG, REF_MSGGUID, PID, MSGSTATE,
 * EXETIMEST, VERS, OB_PARTY, OB_SYSTEM, OB_NAME, OB_NS, IB_PARTY, IB_SYSTEM, ...), and the
 * message versions are {MSGGUID}_{PID}_{VERSION}.msg.
 */
final class RfcProxyStandIn {

    /**
     * Import parameters of SXMB_GET_MESSAGE_LIST that select on a column of the message list.
     */
    private static final Map<String, String> SELECTION_COLUMNS = Map.of(
        "SENDER_PARTY", "OB_PARTY",
        "SENDER_SERVICE", "OB_SYSTEM",
        "INTERFACE_NAME", "OB_NAME",
        "INTERFACE_NAMESPACE", "OB_NS",
        "RECEIVER_PARTY", "IB_PARTY",
        "RECEIVER_SERVICE", "IB_SYSTEM",
        "REF_MSGGUID", "REF_MSGGUID"
    );

    private final Path folder;
    private final ObjectMapper objectMapper = new ObjectMapper();

    RfcProxyStandIn(Path folder) {
        this.folder = folder;
    }

    void call(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        JsonNode call = objectMapper.readTree(body(exchange));
        String destination = call.path("destination").asText();
        String function = call.path("function").asText();
        JsonNode importParameters = call.path("importParameters");
        Path destinationFolder = inside(folder, destination);
        if (!Files.isDirectory(destinationFolder)) {
            throw new StandInException(500, "RFC destination " + destination + " doesn't exist");
        }
        Map<String, Object> exportParameters = new LinkedHashMap<>();
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        switch (function) {
            case "RFC_PING" -> {
                // answers when the destination is reachable, with nothing to export
            }
            case "SXMB_GET_MESSAGE_LIST" -> tables.put("MESSAGES", messageList(destinationFolder, importParameters));
            case "SXMB_GET_XI_MESSAGE" -> {
                Path message = inside(destinationFolder, String.format("%s_%s_%s.msg",
                    importParameters.path("MSGGUID").asText(), importParameters.path("PID").asText(), importParameters.path("VERSION").asText()));
                if (Files.isRegularFile(message)) {
                    exportParameters.put("MESSAGE", Base64.getEncoder().encodeToString(Files.readAllBytes(message)));
                }
            }
            default -> throw new StandInException(500, "Function module " + function + " not found on " + destination);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("exportParameters", exportParameters);
        result.put("tables", tables);
        send(exchange, 200, "application/json", objectMapper.writeValueAsBytes(result));
    }

    /**
     * Rows matching every non-empty selection, executed within FROM_TIMESTAMP..TO_TIMESTAMP
     * (inclusive), newest first, at most MAX_COUNT.
     */
    private static List<Map<String, String>> messageList(Path destinationFolder, JsonNode importParameters) throws IOException {
        String from = text(importParameters, "FROM_TIMESTAMP");
        String to = text(importParameters, "TO_TIMESTAMP");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Path rowFile : files(destinationFolder, ".properties")) {
            Properties properties = readProperties(rowFile);
            Map<String, String> row = new LinkedHashMap<>();
            properties.stringPropertyNames().forEach(name -> row.put(name, properties.getProperty(name).trim()));
            boolean selected = SELECTION_COLUMNS.entrySet().stream()
                .allMatch(selection -> text(importParameters, selection.getKey()) == null
                    || text(importParameters, selection.getKey()).equals(row.get(selection.getValue())));
            String executionTime = row.getOrDefault("EXETIMEST", "");
            if (selected && (from == null || executionTime.compareTo(from) >= 0) && (to == null || executionTime.compareTo(to) <= 0)) {
                rows.add(row);
            }
        }
        String maxCount = text(importParameters, "MAX_COUNT");
        return rows.stream()
            .sorted(Comparator.comparing((Map<String, String> row) -> row.getOrDefault("EXETIMEST", "")).reversed())
            .limit(maxCount != null ? Long.parseLong(maxCount) : Long.MAX_VALUE)
            .toList();
    }

    private static String text(JsonNode parameters, String name) {
        JsonNode value = parameters.get(name);
        return value == null || value.isNull() || value.asText().isEmpty() ? null : value.asText();
    }
}
