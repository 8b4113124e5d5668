/*
 * Records one submitted embedding-creation batch job: the remote batch, input and output file ids,
 * a status, an error message, the owning organization and agent, and two timestamps. The static
 * factory fills only what is known at submission and starts the status at SUBMITTED. The output
 * file id, error message and updatedAt start null, and only their setters fill them.
 */
package com.garravan.irt.common.model.embeddingsearch;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.Instant;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class IflowEmbeddingCreationBatch extends AbstractEntity {

    private String openaiBatchId;
    private String openaiInputFileId;
    private String openaiOutputFileId;
    private IflowEmbeddingCreationBatchStatus status;
    private String errorMessage;
    private String organizationId;
    private String agentId;
    private Date createdAt;
    private Date updatedAt;

    /**
     * Parameters come in the order batch id, input file id, agent id, organization id, which
     * differs from the field order; the last two are both strings, so swapping them still
     * compiles.
     */
    public static IflowEmbeddingCreationBatch newIflowEmbeddingCreationBatch(String batchApiId,
                                                                             String inputFileId,
                                                                             String agentId,
                                                                             String organizationId) {
        IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch = new IflowEmbeddingCreationBatch();
        iflowEmbeddingCreationBatch.setOpenaiBatchId(batchApiId);
        iflowEmbeddingCreationBatch.setOpenaiInputFileId(inputFileId);
        iflowEmbeddingCreationBatch.setStatus(IflowEmbeddingCreationBatchStatus.SUBMITTED);
        iflowEmbeddingCreationBatch.setOrganizationId(organizationId);
        iflowEmbeddingCreationBatch.setAgentId(agentId);
        iflowEmbeddingCreationBatch.setCreatedAt(Date.from(Instant.now()));
        return iflowEmbeddingCreationBatch;
    }
}
