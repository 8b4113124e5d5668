/*
 * MyBatis mapper that inserts OAuth clients and reads one by its client id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.IrtOauthClient;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IrtOauthClientMapper {

    int insert(IrtOauthClient irtOauthClient);

    IrtOauthClient getByClientId(String clientId);
}
