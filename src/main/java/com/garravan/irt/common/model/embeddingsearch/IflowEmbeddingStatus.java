/*
 * Lifecycle states of a single embedding row, stored in IflowSearchContentEmbedding's status
 * field.
 */
package com.garravan.irt.common.model.embeddingsearch;

public enum IflowEmbeddingStatus {

    PENDING,
    IN_BATCH,
    COMPLETED,
    FAILED,
}
