// Stands in for an OpenAI-style embedding service: embeddings, file upload, batches and batch output, with vectors computed from the input text.
package com.garravan.integration.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garravan.integration.standin.SystemStandInServer.StandInException;
import static com.garravan.integration.standin.SystemStandInServer.body;
import static com.garravan.integration.standin.SystemStandInServer.inside;
import static com.garravan.integration.standin.SystemStandInServer.readProperties;
import static com.garravan.integration.standin.SystemStandInServer.send;

/**
 * The vector of a text: each word is hashed to one dimension and a sign, the counts are
 * normalized to length 1, so equal texts get equal vectors and texts sharing words are close.
 * The dimension comes from the request ("dimensions") or from openai/dimensions.properties
 * (model=dimension). Uploaded files live in openai/files/, batches in openai/batches/.
 */
final class EmbeddingStandIn {

    private static final String JSON = "application/json";
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION_FIELD = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    private final Path folder;
    private final ObjectMapper objectMapper = new ObjectMapper();

    EmbeddingStandIn(Path folder) {
        this.folder = folder;
    }

    /**
     * Only these five calls exist. The OpenAI API also lists, deletes and cancels files and
     * batches and reads a file's metadata at GET /v1/files/{id}; all of these end in 404 here.
     */
    void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && path.length == 1 && "embeddings".equals(path[0])) {
            sendJson(exchange, embeddings(objectMapper.readTree(body(exchange))));
        } else if ("POST".equals(method) && path.length == 1 && "files".equals(path[0])) {
            sendJson(exchange, upload(exchange));
        } else if ("GET".equals(method) && path.length == 3 && "files".equals(path[0]) && "content".equals(path[2])) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(existing(inside(folder.resolve("files"), path[1]))));
        } else if ("POST".equals(method) && path.length == 1 && "batches".equals(path[0])) {
            sendJson(exchange, createBatch(objectMapper.readTree(body(exchange))));
        } else if ("GET".equals(method) && path.length == 2 && "batches".equals(path[0])) {
            sendJson(exchange, objectMapper.readTree(existing(inside(folder.resolve("batches"), path[1] + ".json")).toFile()));
        } else {
            throw new StandInException(404, "Unknown request " + method + " " + exchange.getRequestURI().getPath());
        }
    }

    private ObjectNode embeddings(JsonNode request) throws IOException {
        String model = request.path("model").asText();
        int dimension = dimension(request, model);
        List<String> inputs = new ArrayList<>();
        JsonNode input = request.get("input");
        if (input != null && input.isArray()) {
            // Array entries that are not strings, such as the token-id arrays the OpenAI API
            // accepts, become null and are refused with 400 below.
            input.forEach(text -> inputs.add(text.isTextual() ? text.asText() : null));
        } else {
            inputs.add(input != null && input.isTextual() ? input.asText() : null);
        }
        ObjectNode response = objectMapper.createObjectNode().put("object", "list");
        ArrayNode data = response.putArray("data");
        int tokens = 0;
        for (int index = 0; index < inputs.size(); index++) {
            String text = inputs.get(index);
            if (text == null || text.isEmpty()) {
                throw new StandInException(400, "'input' must be a non-empty string or array of non-empty strings");
            }
            List<String> words = words(text);
            // Usage counts words, not tokenizer tokens, so prompt_tokens can differ from what the
            // service would report for the same text.
            tokens += words.size();
            // Values are always written as a float array; encoding_format, which the OpenAI API
            // lets be base64, is ignored.
            ArrayNode embedding = data.addObject().put("object", "embedding").put("index", index).putArray("embedding");
            for (double value : vector(words, dimension)) {
                embedding.add(value);
            }
        }
        response.put("model", model);
        response.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        return response;
    }

    private int dimension(JsonNode request, String model) throws IOException {
        // Any positive dimensions is accepted for any model, whereas the service refuses it for
        // models without that option or above their native size.
        if (request.path("dimensions").canConvertToInt() && request.path("dimensions").asInt() > 0) {
            return request.path("dimensions").asInt();
        }
        Path dimensionsFile = folder.resolve("dimensions.properties");
        Properties dimensions = Files.isRegularFile(dimensionsFile) ? readProperties(dimensionsFile) : new Properties();
        String dimension = dimensions.getProperty(model);
        if (dimension == null) {
            throw new StandInException(404, "The model '" + model + "' does not exist (no dimension in dimensions.properties)");
        }
        return Integer.parseInt(dimension.trim());
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : WORD_SEPARATOR.split(text.toLowerCase(Locale.ROOT))) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        // a text of punctuation alone still gets a vector
        return words.isEmpty() ? List.of(text) : words;
    }

    private static double[] vector(List<String> words, int dimension) {
        double[] vector = new double[dimension];
        for (String word : words) {
            long hash = fnv1a(word);
            vector[(int) Math.floorMod(hash, (long) dimension)] += (hash >>> 63) == 0 ? 1 : -1;
        }
        double length = 0;
        for (double value : vector) {
            length += value * value;
        }
        length = Math.sqrt(length);
        for (int index = 0; index < dimension && length > 0; index++) {
            vector[index] /= length;
        }
        return vector;
    }

    private static long fnv1a(String word) {
        long hash = 0xcbf29ce484222325L;
        for (byte value : word.getBytes(StandardCharsets.UTF_8)) {
            hash ^= value & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * The multipart form's "file" part is stored under a new id; "purpose" is kept with it.
     */
    private ObjectNode upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new StandInException(400, "Expected a multipart/form-data upload");
        }
        // ISO-8859-1 maps every byte to one char, so the file part keeps its bytes.
        String form = new String(body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        for (String part : form.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Map<String, String> disposition = new LinkedHashMap<>();
            Matcher field = DISPOSITION_FIELD.matcher(part.substring(0, headerEnd));
            while (field.find()) {
                disposition.put(field.group(1), field.group(2));
            }
            String content = part.substring(headerEnd + 4);
            fields.put(disposition.get("name"), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            if ("file".equals(disposition.get("name"))) {
                fileName = disposition.get("filename");
            }
        }
        if (!fields.containsKey("file")) {
            throw new StandInException(400, "Missing file part");
        }
        byte[] content = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
        // A missing purpose becomes an empty string here, while the service refuses an upload
        // without one.
        return storeFile(content, fileName, fields.getOrDefault("purpose", ""));
    }

    private ObjectNode storeFile(byte[] content, String fileName, String purpose) throws IOException {
        String id = "file-" + UUID.randomUUID().toString().replace("-", "");
        Path files = Files.createDirectories(folder.resolve("files"));
        Files.write(files.resolve(id), content);
        ObjectNode file = objectMapper.createObjectNode()
            .put("id", id)
            .put("object", "file")
            .put("bytes", content.length)
            .put("created_at", System.currentTimeMillis() / 1000)
            .put("filename", fileName)
            .put("purpose", purpose);
        objectMapper.writeValue(files.resolve(id + ".json").toFile(), file);
        return file;
    }

    /**
     * The batch runs at once: each input line's body goes through the embeddings computation;
     * answers go to the output file, failures to the error file, as the service reports them.
     */
    private ObjectNode createBatch(JsonNode request) throws IOException {
        String inputFileId = request.path("input_file_id").asText();
        String endpoint = request.path("endpoint").asText();
        // Only /v1/embeddings batches run here, while the service also batches chat completions
        // and other endpoints.
        if (!"/v1/embeddings".equals(endpoint)) {
            throw new StandInException(400, "Endpoint " + endpoint + " is not supported for batches");
        }
        List<String> lines = Files.readAllLines(existing(inside(folder.resolve("files"), inputFileId)), StandardCharsets.UTF_8);
        String batchId = "batch_" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder output = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        int total = 0;
        int failed = 0;
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            total++;
            JsonNode requestLine = objectMapper.readTree(line);
            ObjectNode result = objectMapper.createObjectNode()
                .put("id", "batch_req_" + UUID.randomUUID().toString().replace("-", ""))
                .put("custom_id", requestLine.path("custom_id").asText());
            try {
                result.putObject("response").put("status_code", 200).put("request_id", batchId + "_" + total)
                    .set("body", embeddings(requestLine.path("body")));
                result.putNull("error");
                output.append(objectMapper.writeValueAsString(result)).append('\n');
            } catch (StandInException ex) {
                failed++;
                result.putNull("response");
                result.putObject("error").put("code", "invalid_request").put("message", ex.getMessage());
                errors.append(objectMapper.writeValueAsString(result)).append('\n');
            }
        }
        long now = System.currentTimeMillis() / 1000;
        ObjectNode batch = objectMapper.createObjectNode()
            .put("id", batchId)
            .put("object", "batch")
            .put("endpoint", endpoint)
            .put("input_file_id", inputFileId)
            .put("completion_window", request.path("completion_window").asText())
            .put("status", "completed")
            .put("created_at", now)
            .put("completed_at", now);
        batch.put("output_file_id", total > failed ? storeFile(output.toString().getBytes(StandardCharsets.UTF_8), batchId + "_output.jsonl", "batch_output").path("id").asText() : null);
        batch.put("error_file_id", failed > 0 ? storeFile(errors.toString().getBytes(StandardCharsets.UTF_8), batchId + "_error.jsonl", "batch_output").path("id").asText() : null);
        batch.putObject("request_counts").put("total", total).put("completed", total - failed).put("failed", failed);
        objectMapper.writeValue(Files.createDirectories(folder.resolve("batches")).resolve(batchId + ".json").toFile(), batch);
        return batch;
    }

    private static Path existing(Path file) {
        if (!Files.isRegularFile(file)) {
            throw new StandInException(404, "No such object: " + file.getFileName());
        }
        return file;
    }

    private void sendJson(HttpExchange exchange, JsonNode node) throws IOException {
        send(exchange, 200, JSON, objectMapper.writeValueAsBytes(node));
    }
}
