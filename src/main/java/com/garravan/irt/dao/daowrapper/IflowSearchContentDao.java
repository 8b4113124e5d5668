/*
 * DAO for searchable content entries that runs a PostgreSQL check before each delegation to
 * IflowSearchContentMapper. The two group-id lookups take a token list and a limit, findByGroupId
 * returns one entry, and insert and update write entries. Even iflowSearchContentTableExists sits
 * behind the check, so on any other configured database type it throws rather than reporting
 * false. Every call uses the no-argument getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;
import com.garravan.irt.dao.IflowSearchContentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IflowSearchContentDao extends AbstractDao<IflowSearchContentMapper> {

    /**
     * Spring sets this field after the constructor runs. A null or non-postgresql value makes
     * every method below throw.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    public IflowSearchContentDao(
        IflowSearchContentMapper iflowSearchContentMapper,
        @Qualifier("batchIflowContentSearchMapper") IflowSearchContentMapper batchIflowContentSearchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(iflowSearchContentMapper, batchIflowContentSearchMapper, sqlSessionFactory);
    }

    public List<String> findGroupIdsByExactPartsMatching(
        List<String> tokens,
        String agentId,
        String organizationId,
        int limit
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findGroupIdsByExactPartsMatching(tokens, agentId, organizationId, limit);
    }

    /**
     * trigramThreshold and limit are passed through unchanged; this class applies no range check
     * to either.
     */
    public List<String> findGroupIdsByTrigramSimilarity(
        List<String> tokens,
        double trigramThreshold,
        String agentId,
        String organizationId,
        int limit
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findGroupIdsByTrigramSimilarity(tokens, trigramThreshold, agentId, organizationId, limit);
    }

    public IflowSearchContentEntry findByGroupId(String groupId,
                                                 String agentId,
                                                 String organizationId) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findByGroupId(groupId, agentId, organizationId);
    }

    /**
     * The type check runs before the probe, so a non-PostgreSQL setup gets IllegalStateException
     * instead of a false result.
     */
    public boolean iflowSearchContentTableExists() {
        validateDatabaseType();
        return getMapperWithCurrentContext().iflowSearchContentTableExists();
    }

    public void insert(IflowSearchContentEntry iflowSearchContentEntry) {
        validateDatabaseType();
        getMapperWithCurrentContext().insert(iflowSearchContentEntry);
    }

    public void update(IflowSearchContentEntry iflowSearchContentEntry) {
        validateDatabaseType();
        getMapperWithCurrentContext().update(iflowSearchContentEntry);
    }

    /**
     * The match is case-insensitive and compares only the configured type string; this method
     * checks nothing about the vector extension named in the message.
     */
    private void validateDatabaseType() {
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            throw new IllegalStateException("IFlow Search Content persistence is available only for PostgreSQL db with enabled vector extension");
        }
    }
}
