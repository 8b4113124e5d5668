/*
 * Calls an OpenAI-style HTTP API through one shared reactive WebClient, blocking on every request.
 * It serves single-text embeddings with an in-memory cache and internal retries, plus a batch
 * workflow: upload a JSONL file, create a batch job over it, poll its status, and stream an output
 * file to disk. The constructor builds the connection pool, timeouts, optional proxy and default
 * auth headers once, and every method then reuses them. The batch calls chain: the file id
 * returned by uploadBatchBytes feeds createBatchJob, whose batch id feeds getBatchJobStatus.
 * Failures are wrapped in ApplicationException, and the batch methods use OpenAIErrorClassifier to
 * mark whether the caller may retry.
 */
package com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.iflowsearchcontent.config.IflowSearchConstants;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.transport.ProxyProvider;
import reactor.util.retry.Retry;

@Slf4j
@Component
public class OpenAIEmbeddingClient {

    /**
     * One mapper is shared by the instance methods and the static parseVector, and here it is only
     * used to read JSON trees.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final WebClient webClient;

    /**
     * Keyed by the exact input text. The value is the stored array itself, so a caller that
     * mutates a returned vector changes the cached copy too.
     */
    private final Cache<String, float[]> embeddingCache;

    /**
     * A port that is not numeric makes Integer.parseInt throw here, so bean creation fails instead
     * of falling back to a direct connection.
     */
    public OpenAIEmbeddingClient(@Value("${irt.ctt.cpi.bpmn-search.api-key:}") String apiKey,
                                 @Value("${irt.use-proxy-for-connections:true}") boolean useProxyForConnections,
                                 @Value("${irt.ctt.cpi.bpmn-search.base-url:https://api.openai.com/v1}") String baseUrl) {
        // At most 100 pooled connections are used, and idle ones close after 30 s. A request that
        // waits more than 5 s for a free connection fails.
        ConnectionProvider connectionProvider = ConnectionProvider.builder("openai-connection-pool")
                .maxConnections(100)
                .maxIdleTime(Duration.ofSeconds(30))
                .pendingAcquireTimeout(Duration.ofSeconds(5))
                .build();

        // The limits are a 20 s connect, 90 s for the response, and per-channel handlers raising
        // Netty timeout exceptions after 90 s without reads or 20 s on a stalled write.
        HttpClient httpClientBase = HttpClient.create(connectionProvider)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20_000)
                .responseTimeout(Duration.ofSeconds(90))
                .doOnChannelInit((connectionObserver, channel, remoteAddress) -> {
                    channel.pipeline().addLast(new ReadTimeoutHandler(90));
                    channel.pipeline().addLast(new WriteTimeoutHandler(20));
                });
        // The proxy comes from the standard JVM https.proxyHost/https.proxyPort system properties,
        // read once at construction.
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort = System.getProperty("https.proxyPort");
        HttpClient httpClient;
        if (shouldUseProxy(useProxyForConnections, proxyHost, proxyPort)) {
            httpClient = httpClientBase.proxy(proxySpec -> proxySpec
                    .type(ProxyProvider.Proxy.HTTP)
                    .host(proxyHost)
                    .port(Integer.parseInt(proxyPort))
            );
        } else {
            httpClient = httpClientBase;
        }
        // Entries expire 6 hours after being written, and size-based eviction starts beyond 10,000
        // entries.
        this.embeddingCache = Caffeine.newBuilder()
                .expireAfterWrite(6, TimeUnit.HOURS)
                .maximumSize(10_000)
                .build();
        // The JSON content type is a default for every request, and uploadBatchBytes overrides it
        // with multipart.
        this.webClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .baseUrl(baseUrl)
                .defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey)
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
    }

    /**
     * On a cache hit no request is sent. On a miss it posts to /embeddings, retries transient
     * failures, parses data[0].embedding and caches the result, blocking the calling thread
     * throughout.
     */
    public float[] embed(String inputText) {

        log.debug("#embed={}", inputText);

        try {
            // The check and the later put are not atomic, so two concurrent calls with the same
            // text can both reach the API, and the later put wins.
            float[] cachedEmbedding = embeddingCache.getIfPresent(inputText);
            if(cachedEmbedding != null) {
                log.debug("#cachedEmbedding is already in cache");
                return cachedEmbedding;
            }

            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("model", "text-embedding-3-large");
            requestPayload.put("input", inputText);

            // This allows up to 3 retries after the first attempt (4 requests at most), with
            // backoff growing from the initial duration up to the cap. Only errors the classifier
            // accepts are retried, and all others propagate unchanged.
            Retry retrySpecification = Retry.backoff(3,
                            IflowSearchConstants.INITIAL_BACKOFF_DURATION)
                    .maxBackoff(IflowSearchConstants.MAX_BACKOFF_DURATION)
                    .filter(OpenAIErrorClassifier::isRetryable)
                    .doBeforeRetry(retrySignal -> {
                        // totalRetriesInARow is zero-based, so the first retry logs attempt 1.
                        int attemptNumber = (int) (retrySignal.totalRetriesInARow() + 1);
                        log.warn("#embed: retryAttempt={} forInput={}", attemptNumber, inputText);
                    });

            // retryWhen resubscribes, which resends the whole POST, and block() waits for the
            // final outcome.
            String responseBody = webClient.post()
                    .uri("/embeddings")
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(requestPayload)
                    .retrieve()
                    .bodyToMono(String.class)
                    .retryWhen(retrySpecification)
                    .block();

            // Parsing comes before the put, so a malformed response never reaches the cache.
            float[] rawEmbeddingVector = parseVector(responseBody);
            embeddingCache.put(inputText, rawEmbeddingVector);

            return rawEmbeddingVector;
        } catch (WebClientResponseException exception) {
            String serverResponseBody = exception.getResponseBodyAsString();
            log.error("#embed: serverReturnedStatus={} serverResponseBody={}", exception.getStatusCode(), serverResponseBody);
            throw new ApplicationException("Failed to process embed", exception);
        } catch (Exception exception) {
            throw new ApplicationException("Failed to process embed", exception);
        }
    }

    /**
     * Sends a multipart form with purpose=batch and the bytes as a file part, then returns the
     * "id" of the created file. There is no internal retry; a response without "id" causes a
     * NullPointerException, which the classifier marks non-retryable.
     */
    public String uploadBatchBytes(byte[] jsonlBytes) {
        try {
            MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();

            multipartBodyBuilder.part("purpose", "batch");
            // Each upload gets a fresh random name ending in .jsonl.
            multipartBodyBuilder.part("file", jsonlBytes)
                    .filename("" + UUID.randomUUID() + ".jsonl")
                    .contentType(MediaType.TEXT_PLAIN);

            String responseJson = webClient.post()
                    .uri("/files")
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(BodyInserters.fromMultipartData(multipartBodyBuilder.build()))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            JsonNode rootNode = OBJECT_MAPPER.readTree(responseJson);

            return rootNode.get("id").asText();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            throw new ApplicationException("Failed to upload batch file", exception, retryable);
        }
    }

    /**
     * Creates a batch over an uploaded file that targets the embeddings endpoint with a 24h
     * completion window, and returns the batch "id".
     */
    public String createBatchJob(String inputFileId) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("input_file_id", inputFileId);
            payload.put("endpoint", "/v1/embeddings");
            payload.put("completion_window", "24h");

            String json = webClient.post()
                    .uri("/batches")
                    .bodyValue(payload)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            JsonNode root = OBJECT_MAPPER.readTree(json);

            return root.get("id").asText();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            throw new ApplicationException("Failed to create batch job", exception, retryable);
        }
    }

    /**
     * Returns the whole status document unparsed into fields, and the batchId is appended to the
     * path as given.
     */
    public JsonNode getBatchJobStatus(String batchId) {
        try {
            String json = webClient.get()
                    .uri("/batches/" + batchId)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            return OBJECT_MAPPER.readTree(json);
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            throw new ApplicationException("Failed to retrieve batch status", exception, retryable);
        }
    }

    /**
     * The returned temporary file belongs to the caller; this method never deletes it.
     */
    public Path downloadBatchOutputToFile(String fileId) {
        try {
            Path temporaryFilePath = Files.createTempFile("openai-batch-", ".jsonl");

            Flux<DataBuffer> responseDataBufferFlux = webClient.get()
                    .uri("/files/" + fileId + "/content")
                    .retrieve()
                    .bodyToFlux(DataBuffer.class);

            // Nothing is requested until block() subscribes. The file already exists from
            // createTempFile, so TRUNCATE_EXISTING with WRITE is enough without CREATE.
            Mono<Void> completionMono = DataBufferUtils.write(
                    responseDataBufferFlux,
                    temporaryFilePath,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );

            completionMono.block();

            return temporaryFilePath;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            throw new ApplicationException("Failed to download batch", exception, retryable);
        }
    }

    /**
     * Reads data[0].embedding and narrows each number to float, e.g.
     * {"data":[{"embedding":[0.5,-0.25]}]} becomes {0.5f, -0.25f}. An empty array gives a
     * zero-length vector. A missing "data" makes get(0) return null and the following path call
     * fail, and that too becomes ApplicationException.
     */
    public static float[] parseVector(String json) {
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(json);
            JsonNode embeddingNode = rootNode.path("data").get(0).path("embedding");

            if (!embeddingNode.isArray()) {
                throw new IllegalArgumentException("Missing data[0].embedding");
            }
            int length = embeddingNode.size();
            float[] vector = new float[length];

            for (int index = 0; index < length; index++) {
                vector[index] = (float) embeddingNode.get(index).asDouble();
            }

            return vector;
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse embedding", exception);
        }
    }

    /**
     * A proxy is used only when the flag is on and both the host and the port are non-blank.
     */
    private boolean shouldUseProxy(boolean useProxyForConnections, String proxyHost, String proxyPortString) {
        return useProxyForConnections && StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPortString);
    }
}
