/*
 * MyBatis mapper for per-content embedding rows; MyBatis generates the implementation from this
 * interface. Reads return HitRow results for a query vector limited to a set of group ids, the
 * embeddings of one content id, or pending rows up to a limit. Writes either target one row by id
 * or every row carrying a batch id. Apart from insert and update, those writes are scoped by
 * destination and organization ids rather than by agent id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.embeddingsearch.HitRow;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IflowSearchContentEmbeddingMapper {

    /**
     * The query vector is passed as a String, while stored vectors are written as float[] through
     * updateVectorValuesById.
     */
    List<HitRow> searchTopK(String queryVec,
                                           List<String> groupIds,
                                           String agentId,
                                           String organizationId,
                                           int limit);

    List<IflowSearchContentEmbedding> findByIflowSearchContentId(String iflowSearchContentId,
                                                                                 String agentId,
                                                                                 String organizationId);

    List<IflowSearchContentEmbedding> findPendingEmbeddings(String agentId,
                                                                           String organizationId,
                                                                           int limit);

    /**
     * Acts on every row tied to the batch id, not on a single row, and takes no status argument.
     */
    void revertEntriesToPendingByBatchId(
        String batchId,
        String destinationId,
        String organizationId
    );

    void updateStatusAndErrorMessageByBatchId(
        String batchId,
        IflowEmbeddingStatus status,
        String errorMessage,
        String destinationId,
        String organizationId
    );

    /**
     * Writes the vector values and a status in one mapper call, so the caller supplies both
     * together.
     */
    void updateVectorValuesById(float[] vectorValues,
                                String id,
                                String destinationId,
                                String organizationId,
                                IflowEmbeddingStatus status);

    void updateFailedStatusById(String id,
                                String destinationId,
                                String organizationId,
                                String errorMessage);

    void insert(IflowSearchContentEmbedding iflowSearchContentEmbedding);

    void update(IflowSearchContentEmbedding iflowSearchContentEmbedding);
}
