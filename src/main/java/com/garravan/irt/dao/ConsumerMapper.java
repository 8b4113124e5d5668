/*
 * MyBatis mapper that searches consumers by criteria and updates one, returning the affected row
 * count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConsumerMapper {

    List<Consumer> searchByCriteria(ConsumerSearchCriteria consumerSearchCriteria);

    int update(Consumer consumer);
}
