/*
 * MyBatis mapper that inserts security content credentials and reads one back by its id or by
 * tracked object id, null when absent.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.SecurityContentCredential;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SecurityContentCredentialMapper {

    int insert(SecurityContentCredential securityContentCredential);

    SecurityContentCredential selectById(String id);

    SecurityContentCredential selectByTrackedObjectId(String trackedObjectId);
}
