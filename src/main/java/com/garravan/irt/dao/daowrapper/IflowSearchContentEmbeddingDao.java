/*
 * Checks the configured database type before each read or write of iflow search content
 * embeddings, then passes the call unchanged to the mapper returned by the inherited
 * getMapperWithCurrentContext(). The irt.db.type setting is read into databaseType and must equal
 * "postgresql", ignoring case. If it does not, every public method throws IllegalStateException
 * before any mapper call is made, so nothing reaches the database. Most methods also pass agentId
 * and organizationId through to the mapper alongside their own keys.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.embeddingsearch.HitRow;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.dao.IflowSearchContentEmbeddingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IflowSearchContentEmbeddingDao extends AbstractDao<IflowSearchContentEmbeddingMapper> {

    /**
     * When the property is unset the default is empty, which does not match postgresql, so every
     * method in this class throws until the setting is given.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    public IflowSearchContentEmbeddingDao(
        IflowSearchContentEmbeddingMapper mapper,
        @Qualifier("batchIflowSearchContentEmbeddingMapper") IflowSearchContentEmbeddingMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<IflowSearchContentEmbedding> findByIflowSearchContentId(String iflowSearchContentId, String agentId, String organizationId) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findByIflowSearchContentId(iflowSearchContentId, agentId, organizationId);
    }

    public List<IflowSearchContentEmbedding> findPendingEmbeddings(String agentId, String organizationId, int limit) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findPendingEmbeddings(agentId, organizationId, limit);
    }

    /**
     * The query vector arrives as a String rather than the float[] form used by
     * updateVectorValuesById, and its text format is handled entirely by the mapper query; limit
     * caps the number of HitRow results.
     */
    public List<HitRow> searchTopK(String queryVec, List<String> groupIds, String agentId, String organizationId, int limit) {
        validateDatabaseType();
        return getMapperWithCurrentContext().searchTopK(queryVec, groupIds, agentId, organizationId, limit);
    }

    public void revertEntriesToPendingByBatchId(String batchId, String agentId, String organizationId) {
        validateDatabaseType();
        getMapperWithCurrentContext().revertEntriesToPendingByBatchId(batchId, agentId, organizationId);
    }

    public void updateStatusAndErrorMessageByBatchId(String batchId, String errorMessage, IflowEmbeddingStatus status, String agentId, String organizationId) {
        validateDatabaseType();
        // The mapper takes status before errorMessage, the reverse of this method's own parameter
        // order, so keep the two positions matched when editing either signature.
        getMapperWithCurrentContext().updateStatusAndErrorMessageByBatchId(batchId, status, errorMessage, agentId, organizationId);
    }

    public void updateVectorValuesById(float[] vectorValues, String id, String agentId, String organizationId, IflowEmbeddingStatus status) {
        validateDatabaseType();
        getMapperWithCurrentContext().updateVectorValuesById(vectorValues, id, agentId, organizationId, status);
    }

    public void updateFailedStatusById(String id, String errorMessage, String agentId, String organizationId) {
        validateDatabaseType();
        // Here errorMessage moves to the last mapper argument, after agentId and organizationId,
        // unlike its second position in this method's parameters.
        getMapperWithCurrentContext().updateFailedStatusById(id, agentId, organizationId, errorMessage);
    }

    public void insert(IflowSearchContentEmbedding embedding) {
        validateDatabaseType();
        getMapperWithCurrentContext().insert(embedding);
    }

    public void update(IflowSearchContentEmbedding embedding) {
        validateDatabaseType();
        getMapperWithCurrentContext().update(embedding);
    }

    private void validateDatabaseType() {
        // The comparison ignores case, so PostgreSQL and POSTGRESQL both pass, while a null
        // databaseType makes equalsIgnoreCase return false and also throws.
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            throw new IllegalStateException(
                "IFlow Search Content persistence is available only for PostgreSQL db with enabled vector extension"
            );
        }
    }
}
