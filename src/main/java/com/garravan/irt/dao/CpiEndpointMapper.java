/*
 * MyBatis mapper for CPI endpoints, offering insert, bulk delete by tracked object group ids, and
 * selects either by those groups or by agent, direction and a list of type-value pairs.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiEndpoint;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiEndpointMapper {

    List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typeAndValueList);

    List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    int insert(CpiEndpoint cpiEndpoint);
}
