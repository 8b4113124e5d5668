// Stands in for the OData catalog of the SAP Business Accelerator Hub (API Hub): content packages, their APIs and the API files.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garravan.integration.standin.SystemStandInServer.StandInException;
import static com.garravan.integration.standin.SystemStandInServer.baseName;
import static com.garravan.integration.standin.SystemStandInServer.files;
import static com.garravan.integration.standin.SystemStandInServer.first;
import static com.garravan.integration.standin.SystemStandInServer.inside;
import static com.garravan.integration.standin.SystemStandInServer.query;
import static com.garravan.integration.standin.SystemStandInServer.requireMethod;
import static com.garravan.integration.standin.SystemStandInServer.send;
import static com.garravan.integration.standin.SystemStandInServer.subfolders;

/**
 * A package is apihub/{package}/package.json (OData properties: TechnicalName, DisplayName,
 * IsFavorite, Version, ModifiedAt "/Date(ms)/", ...); its APIs are {api}.api.json beside it
 * (Name, Type REST|ODATA|ODATAV4|SOAP, ...) with the API file in each format as {api}.{format}.
 */
final class ApiHubStandIn {

    /**
     * Answers the catalog's OData reads straight from the package folders and reads the JSON files
     * again on each request, so a file changed on disk shows at once. Nothing is cached and
     * nothing is ever written.
     */
    private static final String JSON = "application/json";
    private static final String API_SUFFIX = ".api.json";
    private static final Pattern RESOURCE = Pattern.compile("(ContentEntities\\.ContentPackages|APIContent\\.APIs)(?:\\('((?:[^']|'')*)'\\))?(?:/(.+))?");
    private static final Pattern FILTER = Pattern.compile("(\\w+) eq (?:'((?:[^']|'')*)'|(\\S+))");

    private final Path folder;
    private final ObjectMapper objectMapper = new ObjectMapper();

    ApiHubStandIn(Path folder) {
        this.folder = folder;
    }

    void catalog(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "GET");
        String resource = exchange.getRequestURI().getPath().substring("/odata/1.0/catalog.svc/".length());
        Matcher matcher = RESOURCE.matcher(resource);
        if (!matcher.matches()) {
            throw new StandInException(404, "No such resource: " + resource);
        }
        // Only $filter, $expand=Artifacts and, for $value, type are read. Other OData query
        // options such as $top, $skip, $select or $format are ignored here, while an OData service
        // applies them.
        Map<String, List<String>> parameters = query(exchange);
        boolean expandArtifacts = "Artifacts".equals(first(parameters, "$expand"));
        String key = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : null;
        String navigation = matcher.group(3);
        if (matcher.group(1).startsWith("ContentEntities")) {
            if (key == null) {
                List<ObjectNode> packages = new ArrayList<>();
                for (Path packageFolder : subfolders(folder)) {
                    packages.add(toPackage(packageFolder, expandArtifacts));
                }
                sendJson(exchange, results(filter(packages, first(parameters, "$filter"))));
            } else if (navigation == null) {
                sendJson(exchange, objectMapper.createObjectNode().set("d", toPackage(packageFolder(key), expandArtifacts)));
            } else if ("Artifacts".equals(navigation)) {
                sendJson(exchange, results(filter(apis(packageFolder(key)), first(parameters, "$filter"))));
            } else {
                throw new StandInException(404, "No such navigation: " + navigation);
            }
        } else if (key != null && navigation == null) {
            sendJson(exchange, objectMapper.createObjectNode().set("d", api(key)));
        } else if (key != null && "$value".equals(navigation)) {
            String format = first(parameters, "type");
            Path apiFile = inside(apiFolder(key), key + "." + format);
            if (format == null || !Files.isRegularFile(apiFile)) {
                throw new StandInException(404, "API " + key + " has no file in format " + format);
            }
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(apiFile));
        } else {
            throw new StandInException(404, "No such resource: " + resource);
        }
    }

    private ObjectNode toPackage(Path packageFolder, boolean expandArtifacts) throws IOException {
        Path packageFile = packageFolder.resolve("package.json");
        ObjectNode apiPackage = Files.isRegularFile(packageFile) ? (ObjectNode) objectMapper.readTree(packageFile.toFile()) : objectMapper.createObjectNode();
        if (!apiPackage.hasNonNull("TechnicalName")) {
            apiPackage.put("TechnicalName", packageFolder.getFileName().toString());
        }
        if (expandArtifacts) {
            apiPackage.set("Artifacts", results(apis(packageFolder)));
        }
        return apiPackage;
    }

    private List<ObjectNode> apis(Path packageFolder) throws IOException {
        List<ObjectNode> apis = new ArrayList<>();
        for (Path apiFile : files(packageFolder, API_SUFFIX)) {
            ObjectNode api = (ObjectNode) objectMapper.readTree(apiFile.toFile());
            if (!api.hasNonNull("Name")) {
                api.put("Name", baseName(apiFile, API_SUFFIX));
            }
            apis.add(api);
        }
        return apis;
    }

    private ObjectNode api(String name) throws IOException {
        return apis(apiFolder(name)).stream()
            .filter(api -> name.equals(api.path("Name").asText()))
            .findFirst()
            .orElseThrow(() -> new StandInException(404, "No API " + name));
    }

    private Path apiFolder(String name) throws IOException {
        for (Path packageFolder : subfolders(folder)) {
            for (ObjectNode api : apis(packageFolder)) {
                if (name.equals(api.path("Name").asText())) {
                    return packageFolder;
                }
            }
        }
        throw new StandInException(404, "No API " + name);
    }

    private Path packageFolder(String technicalName) throws IOException {
        for (Path packageFolder : subfolders(folder)) {
            if (technicalName.equals(toPackage(packageFolder, false).path("TechnicalName").asText())) {
                return packageFolder;
            }
        }
        throw new StandInException(404, "No content package " + technicalName);
    }

    /**
     * Only the "Property eq value" form of $filter, which is the one the program sends.
     */
    private static List<ObjectNode> filter(List<ObjectNode> entities, String filter) {
        if (filter == null) {
            return entities;
        }
        Matcher matcher = FILTER.matcher(filter.trim());
        if (!matcher.matches()) {
            throw new StandInException(400, "Unsupported $filter: " + filter);
        }
        String value = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : matcher.group(3);
        return entities.stream().filter(entity -> value.equals(entity.path(matcher.group(1)).asText())).toList();
    }

    /**
     * Collections always come back in the OData V2 form d.results, whatever $format or Accept
     * header the request names.
     */
    private ObjectNode results(List<ObjectNode> entities) {
        ArrayNode results = objectMapper.createArrayNode().addAll(entities);
        return objectMapper.createObjectNode().set("results", results);
    }

    private void sendJson(HttpExchange exchange, ObjectNode node) throws IOException {
        ObjectNode answer = node.has("d") ? node : objectMapper.createObjectNode().set("d", node);
        send(exchange, 200, JSON, objectMapper.writeValueAsBytes(answer));
    }
}
