/*
 * MyBatis mapper for message monitor filters: a criteria search, a lookup by id and organization
 * id, and insert, update and delete by id, each write returning its row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.model.MessageMonitorFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMonitorFilterMapper {

    List<MessageMonitorFilter> searchByCriteria(MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria);

    int deleteById(String id);

    /**
     * Yields null when no row matches, and MyBatis throws if the statement returns more than one
     * row.
     */
    MessageMonitorFilter getByIdAndOrganizationId(String id, String organizationId);

    int insert(MessageMonitorFilter messageMonitorFilter);

    int update(MessageMonitorFilter messageMonitorFilter);
}
