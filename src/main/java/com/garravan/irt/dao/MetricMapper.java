/*
 * MyBatis mapper that reads metrics: a criteria search returning Metric rows, and one MetricSpec
 * by id, which is null when absent.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetricMapper {

    MetricSpec getMetricSpecById(String id);

    List<Metric> searchByCriteria(MetricSearchCriteria metricSearchCriteria);
}
