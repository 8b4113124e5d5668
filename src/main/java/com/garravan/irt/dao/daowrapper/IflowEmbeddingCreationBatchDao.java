/*
 * DAO for embedding-creation batch records that forwards each call to
 * IflowEmbeddingCreationBatchMapper after checking the configured database type. Every public
 * method calls validateDatabaseType first. With any setting other than postgresql, the call throws
 * IllegalStateException before a mapper method runs. All calls use the no-argument
 * getMapperWithCurrentContext, so no batchMode flag is exposed here.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatchStatus;
import com.garravan.irt.dao.IflowEmbeddingCreationBatchMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IflowEmbeddingCreationBatchDao extends AbstractDao<IflowEmbeddingCreationBatchMapper> {

    /**
     * Read from irt.db.type with an empty default. When the property is absent, the default does
     * not match postgresql, so every method below throws.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    /**
     * Hands AbstractDao the default mapper, the one qualified as
     * batchIflowEmbeddingBatchJobMapper, and the session factory.
     */
    public IflowEmbeddingCreationBatchDao(IflowEmbeddingCreationBatchMapper iflowEmbeddingCreationBatchMapper,
                                          @Qualifier("batchIflowEmbeddingBatchJobMapper")
                                          IflowEmbeddingCreationBatchMapper batchIflowEmbeddingCreationBatchMapper,
                                          SqlSessionFactory sqlSessionFactory) {
        super(iflowEmbeddingCreationBatchMapper, batchIflowEmbeddingCreationBatchMapper, sqlSessionFactory);
    }

    public List<IflowEmbeddingCreationBatch> findActiveBatchesForAgent(String agentId, String organizationId) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findActiveBatchesForAgent(agentId, organizationId);
    }

    public void insert(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch) {
        validateDatabaseType();
        getMapperWithCurrentContext().insert(iflowEmbeddingCreationBatch);
    }

    public void update(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch) {
        validateDatabaseType();
        getMapperWithCurrentContext().update(iflowEmbeddingCreationBatch);
    }

    /**
     * Returns the mapper's count unchanged; the status to match is supplied by the caller rather
     * than fixed here.
     */
    public int deleteCompletedBatchesOlderThan(Date createdBefore,
                                               IflowEmbeddingCreationBatchStatus status,
                                               String agentId,
                                               String organizationId) {
        validateDatabaseType();
        return getMapperWithCurrentContext().deleteCompletedBatchesOlderThan(createdBefore, status, agentId, organizationId);
    }

    /**
     * The comparison ignores case, so PostgreSQL or POSTGRESQL also pass. equalsIgnoreCase returns
     * false for a null databaseType, so that case throws too.
     */
    private void validateDatabaseType() {
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            throw new IllegalStateException("Embedding batch persistence requires PostgreSQL");
        }
    }
}
