/*
 * MyBatis mapper for CPI alert metadata, offering insert, lookup and bulk delete by alert id, plus
 * an existence check on consumer, message id and alert time together.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiAlertMetadataMapper {

    int deleteByAlertIds(List<String> alertIds);

    boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(String consumerId, String messageId, Date alertTime);

    int insert(CpiAlertMetadata cpiAlertMetadata);

    CpiAlertMetadata getByAlertId(String alertId);
}
