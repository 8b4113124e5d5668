/*
 * MyBatis mapper for transport configurations: insert, update, and the latest configurations for
 * one landscape id and a list of tracked object group ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.transport.TransportConfiguration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportConfigurationMapper {

    List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(String landscapeId, List<String> trackedObjectGroupIds);

    int update(TransportConfiguration transportConfiguration);

    int insert(TransportConfiguration transportConfiguration);
}
