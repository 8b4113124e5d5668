/*
 * MyBatis mapper for send message requests. They are updated one at a time and deleted by an id
 * list, and every read takes an organization id next to an id or an id list.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SendMessageRequestMapper {

    int update(SendMessageRequest sendMessageRequest);

    int deleteByIds(List<String> ids);

    SendMessageRequest getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<SendMessageRequest> selectByIdsAndOrganizationId(@Param("ids") List<String> ids, @Param("organizationId") String organizationId);

    List<SendMessageRequest> selectByIntegrationObjectIdsAndOrganizationId(@Param("integrationObjectIds") List<String> integrationObjectIds,
                                                                           @Param("organizationId") String organizationId);
}
