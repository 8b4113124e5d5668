/*
 * MyBatis mapper that reads one credential by id or deletes several by id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Credential;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CredentialMapper {

    int deleteByIds(List<String> ids);

    Credential selectById(String id);
}
