/*
 * Lifecycle states of an embedding-creation batch; the factory in IflowEmbeddingCreationBatch
 * starts each new batch at SUBMITTED.
 */
package com.garravan.irt.common.model.embeddingsearch;

public enum IflowEmbeddingCreationBatchStatus {

    SUBMITTED,
    COMPLETED,
    PARTIAL_COMPLETED,
    FAILED,
}
