/*
 * Turns a list of embedding items into a UTF-8 JSONL byte payload for a batch embedding request,
 * with one JSON object per line. Each line pairs the item's id as custom_id with a POST to the
 * embeddings endpoint. That request's body carries the configured model and the item's description
 * as input. Any failure while building the payload is rethrown as an ApplicationException.
 */
package com.garravan.irt.service.iflowsearchcontent.application.batchprocessing.parser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.service.iflowsearchcontent.config.IflowSearchConstants;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds a JSONL payload for OpenAI embedding batch creation.
 */
@Slf4j
public class IflowEmbeddingCreationBatchJsonlGenerator {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Generates JSONL payload where each row is one embedding batch request.
     *
     * @param embeddingCreationBatchItems items selected for batch send
     * @return JSONL payload bytes
     */
    public byte[] generateJsonlBytes(List<IflowSearchContentEmbedding> embeddingCreationBatchItems) {
        // size() is called before the try block, so a null list throws NullPointerException here
        // and is not wrapped.
        log.debug("#generateJsonlBytes={}", embeddingCreationBatchItems.size());
        try {
            StringBuilder jsonlBuilder = new StringBuilder();
            for (IflowSearchContentEmbedding embeddingBatchItem : embeddingCreationBatchItems) {
                ObjectNode requestNode = OBJECT_MAPPER.createObjectNode();
                // custom_id identifies this request line within the batch and is taken straight
                // from the item id.
                requestNode.put("custom_id", embeddingBatchItem.getId());
                requestNode.put("method", "POST");
                requestNode.put("url", "/v1/embeddings");

                ObjectNode bodyNode = OBJECT_MAPPER.createObjectNode();
                bodyNode.put("model", IflowSearchConstants.EMBEDDING_MODEL);
                bodyNode.put("input", embeddingBatchItem.getDescription());

                requestNode.set("body", bodyNode);
                // Each request is serialized to a single line and ended with a newline, so two
                // items give two lines and an empty list yields an empty byte array.
                jsonlBuilder.append(OBJECT_MAPPER.writeValueAsString(requestNode)).append('\n');
            }

            return jsonlBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // Covers serialization failures from writeValueAsString as well as runtime errors in
            // the loop, and keeps the original exception as the cause.
            throw new ApplicationException("Failed to generate batch jsonl content", exception, false);
        }
    }
}
