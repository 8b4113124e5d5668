// Stand-in base of the maker's Trading Partner Management clients: each TPM object is a JSON file <system folder>/tpm/<Kind>/<id>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.stub.SystemFolder;
import com.garravan.integration.tpm.entity.AdministrativeData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The files use the tenant's own JSON shape (PascalCase keys, as in TPM archives), so a file of an
 * exported archive can be dropped into its folder as it is. Each part of a business entity names its
 * owner in "ParentId".
 */
public abstract class AbstractTpmClient {

    protected static final String ID = "Id";

    protected static final String PARENT_ID = "ParentId";

    protected static final String ADMINISTRATIVE_DATA = "AdministrativeData";

    private static final String SUFFIX = ".json";

    protected static final ObjectMapper TPM_JSON = JsonMapper.builder()
        .propertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .build();

    // The stand-in reads folders, so the HTTP settings are not needed.
    protected AbstractTpmClient(HttpClientsFactory httpClientsFactory) {
    }

    protected static Path folder(RequestContext requestContext, String kind) {
        return SystemFolder.of(requestContext).resolve("tpm").resolve(kind);
    }

    // All objects of a kind, in file name order; each carries its file name as "Id" when it has none.
    protected static List<ObjectNode> readAll(RequestContext requestContext, String kind) {
        Path folder = folder(requestContext, kind);
        List<ObjectNode> result = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return result;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(SUFFIX)).sorted().toList()) {
                result.add(readFile(file));
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot list TPM objects of kind " + kind, ex);
        }
        return result;
    }

    protected static List<ObjectNode> readAllOfParent(RequestContext requestContext, String kind, String parentId) {
        return readAll(requestContext, kind).stream().filter(node -> Objects.equals(parentId, text(node, PARENT_ID))).toList();
    }

    // Null when there is no such object.
    protected static ObjectNode read(RequestContext requestContext, String kind, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        Path file = folder(requestContext, kind).resolve(fileName(id));
        return Files.isRegularFile(file) ? readFile(file) : null;
    }

    protected static ObjectNode require(RequestContext requestContext, String kind, String id) {
        ObjectNode node = read(requestContext, kind, id);
        if (node == null) {
            throw new ClientIntegrationException(String.format("%s with id %s is not found", kind, id));
        }
        return node;
    }

    protected static void write(RequestContext requestContext, String kind, String id, JsonNode node) {
        Path file = folder(requestContext, kind).resolve(fileName(id));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, TPM_JSON.writeValueAsString(node), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot write %s with id %s", kind, id), ex);
        }
    }

    protected static boolean delete(RequestContext requestContext, String kind, String id) {
        try {
            return Files.deleteIfExists(folder(requestContext, kind).resolve(fileName(id)));
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot delete %s with id %s", kind, id), ex);
        }
    }

    protected static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    protected static <T> T convert(JsonNode node, Class<T> type) {
        return TPM_JSON.convertValue(node, type);
    }

    protected static String raw(JsonNode node) {
        try {
            return TPM_JSON.writeValueAsString(node);
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot write TPM object", ex);
        }
    }

    protected static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Sets who changed the object and when; a new object also gets its creation data.
    protected static void stamp(RequestContext requestContext, ObjectNode node) {
        AdministrativeData administrativeData = node.hasNonNull(ADMINISTRATIVE_DATA)
            ? convert(node.get(ADMINISTRATIVE_DATA), AdministrativeData.class)
            : new AdministrativeData();
        String user = requestContext.getConnectionProperties() != null ? requestContext.getConnectionProperties().getUsername() : null;
        Date now = new Date();
        if (administrativeData.getCreatedAt() == null) {
            administrativeData.setCreatedAt(now);
            administrativeData.setCreatedBy(user);
        }
        administrativeData.setModifiedAt(now);
        administrativeData.setModifiedBy(user);
        node.set(ADMINISTRATIVE_DATA, TPM_JSON.valueToTree(administrativeData));
    }

    private static String fileName(String id) {
        if (id.contains("/") || id.contains("\\") || id.contains("..")) {
            throw new ClientIntegrationException("Invalid TPM object id " + id);
        }
        return id + SUFFIX;
    }

    private static ObjectNode readFile(Path file) {
        try {
            JsonNode node = TPM_JSON.readTree(file.toFile());
            if (!(node instanceof ObjectNode objectNode)) {
                throw new ClientIntegrationException("TPM object file " + file + " holds no JSON object");
            }
            if (!objectNode.hasNonNull(ID) && !objectNode.hasNonNull("id")) {
                String name = file.getFileName().toString();
                objectNode.put(ID, name.substring(0, name.length() - SUFFIX.length()));
            }
            return objectNode;
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot read TPM object file " + file, ex);
        }
    }
}
