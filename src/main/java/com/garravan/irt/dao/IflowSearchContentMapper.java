/*
 * MyBatis mapper for searchable content entries. Two lookups turn a token list into group ids
 * under a limit: one by exact matching, one with a trigram similarity threshold. findByGroupId
 * returns a single entry, and iflowSearchContentTableExists reports whether the backing table is
 * present.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IflowSearchContentMapper {

    List<String> findGroupIdsByExactPartsMatching(
        List<String> tokens,
        String agentId,
        String organizationId,
        int limit
    );

    List<String> findGroupIdsByTrigramSimilarity(
        List<String> tokens,
        double trigramThreshold,
        String agentId,
        String organizationId,
        int limit
    );

    IflowSearchContentEntry findByGroupId(String groupId,
                                                        String agentId,
                                                        String organizationId);

    boolean iflowSearchContentTableExists();

    void insert(IflowSearchContentEntry iflowSearchContentEntry);

    void update(IflowSearchContentEntry iflowSearchContentEntry);
}
