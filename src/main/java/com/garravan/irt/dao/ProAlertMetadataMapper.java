/*
 * MyBatis mapper for ProAlertMetadata keyed by alert id: insert, a lookup that is null when
 * absent, and bulk delete by a list of alert ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.ProAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProAlertMetadataMapper {

    int deleteByAlertIds(List<String> alertIds);

    int insert(ProAlertMetadata proAlertMetadata);

    ProAlertMetadata getByAlertId(String alertId);
}
