// Stand-in for a Cloud Integration tenant: one folder per tenant host under SystemFolder, its content kept as JSON and binary files.
package com.garravan.integration.cpi.stub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.stub.SystemFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public final class Tenant {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
        .findAndAddModules()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .build();

    private final Path root;

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    private Tenant(Path root) {
        this.root = root;
    }

    // A tenant exists only when its folder exists: an unknown host fails as an unreachable tenant would.
    public static Tenant of(RequestContext context) {
        Path folder = SystemFolder.locate(context);
        if (!Files.isDirectory(folder)) {
            throw new ClientIntegrationException("Unknown Cloud Integration tenant host " + folder.getFileName() + " (no folder " + folder + ")");
        }
        return new Tenant(folder);
    }

    public Path path(String... parts) {
        Path path = root;
        for (String part : parts) {
            path = path.resolve(fileName(part));
        }
        return path;
    }

    // Names become single file names: '/' and '\\' are escaped (as %2F, %5C, and '%' as %25), so a name cannot leave its folder.
    public static String fileName(String name) {
        if (name == null || name.isBlank() || name.equals(".") || name.equals("..")) {
            throw new ClientIntegrationException("Not a usable name: " + name);
        }
        return name.replace("%", "%25").replace("/", "%2F").replace("\\", "%5C");
    }

    public static String nameOf(Path path) {
        return path.getFileName().toString().replace("%2F", "/").replace("%5C", "\\").replace("%25", "%");
    }

    public <T> Optional<T> find(Path file, Class<T> type) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(MAPPER.readValue(file.toFile(), type));
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot read " + file, e);
        }
    }

    public <T> T read(Path file, Class<T> type, String what) {
        return find(file, type).orElseThrow(() -> notFound(what));
    }

    // Callers tell a missing object from other failures by the HTTP 404 cause, as with the tenant's API.
    public ClientIntegrationException notFound(String what) {
        String message = what + " not found on tenant " + nameOf(root);
        return new ClientIntegrationException(message, HttpClientErrorException.create(HttpStatus.NOT_FOUND, message, HttpHeaders.EMPTY, null, StandardCharsets.UTF_8));
    }

    public <T> List<T> readList(Path file, Class<T> elementType) {
        if (!Files.isRegularFile(file)) {
            return new ArrayList<>();
        }
        JavaType listType = MAPPER.getTypeFactory().constructCollectionType(List.class, elementType);
        try {
            return MAPPER.readValue(file.toFile(), listType);
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot read " + file, e);
        }
    }

    // Reads the JSON file of the given name in every subfolder of a folder, e.g. each package.json under packages/.
    public <T> List<T> readEach(Path folder, String fileName, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Path child : children(folder)) {
            find(Files.isDirectory(child) ? child.resolve(fileName) : child, type).ifPresent(result::add);
        }
        return result;
    }

    public List<Path> children(Path folder) {
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.sorted().toList();
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot list " + folder, e);
        }
    }

    public void write(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), value);
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot write " + file, e);
        }
    }

    public byte[] readBytes(Path file, String what) {
        if (!Files.isRegularFile(file)) {
            throw notFound(what);
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot read " + file, e);
        }
    }

    public void writeBytes(Path file, byte[] content) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot write " + file, e);
        }
    }

    public void delete(Path path, String what) {
        if (!Files.exists(path)) {
            throw notFound(what);
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path each : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot delete " + path, e);
        }
    }
}
