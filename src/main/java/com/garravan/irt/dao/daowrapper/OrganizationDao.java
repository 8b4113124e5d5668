/*
 * Supplies the ids of active organizations, reading them through the OrganizationMapper returned
 * by the inherited no-argument getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.OrganizationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class OrganizationDao extends AbstractDao<OrganizationMapper> {

    public OrganizationDao(OrganizationMapper organizationMapper, @Qualifier("batchOrganizationMapper") OrganizationMapper batchOrganizationMapper, SqlSessionFactory sqlSessionFactory) {
        super(organizationMapper, batchOrganizationMapper, sqlSessionFactory);
    }

    /**
     * Takes no batchMode flag, so the choice of mapper rests with the inherited context.
     */
    public List<String> getActiveOrganizationIds() {
        return getMapperWithCurrentContext().getActiveOrganizationIds();
    }
}
