/*
 * Tags which kind of content an embedding row was built from; IflowSearchContentEmbedding stores
 * one of these values.
 */
package com.garravan.irt.common.model.embeddingsearch;

public enum EmbeddingType {
    MESSAGE_FLOW,
    PROCESS_LOGIC,
}
