/*
 * Holds one embedding: its source description and float vector, a status and error message, the
 * ids of its content entry and batch, the embedding type, and the owning agent and organization.
 */
package com.garravan.irt.common.model.embeddingsearch;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class IflowSearchContentEmbedding extends AbstractEntity {

    @ToString.Exclude
    private String description;
    /**
     * Kept out of toString along with the description, so the generated string shows only ids,
     * status, type and error.
     */
    @ToString.Exclude
    private float[] vectorValues;
    private IflowEmbeddingStatus status;
    private String iflowSearchContentId;
    private String errorMessage;

    private String batchId;

    private String agentId;

    private EmbeddingType embeddingType;

    private String organizationId;
}
