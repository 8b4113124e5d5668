/*
 * MyBatis mapper interface for embedding-creation batch records; MyBatis generates its
 * implementation at runtime. The lookup and delete calls take agent and organization ids along
 * with their own arguments. Insert and update pass the whole batch object.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatchStatus;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IflowEmbeddingCreationBatchMapper {

    List<IflowEmbeddingCreationBatch> findActiveBatchesForAgent(String agentId,
                                                                String organizationId);

    void insert(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch);

    void update(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch);

    /**
     * The int result is the affected-row count MyBatis reports for the statement, and the status
     * to match comes from the caller.
     */
    int deleteCompletedBatchesOlderThan(Date createdBefore,
                                        IflowEmbeddingCreationBatchStatus status,
                                        String agentId,
                                        String organizationId);
}
