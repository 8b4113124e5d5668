/*
 * Lists the external integrations for a rule id, delegating to the regular or batch mapper that
 * getMapperWithCurrentContext picks from the caller's batchMode flag. Wiring follows the other
 * wrappers: the default mapper, the mapper qualified "batchExternalIntegrationMapper" and the
 * session factory.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.ExternalIntegration;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalIntegrationDao extends AbstractDao<ExternalIntegrationMapper> {

    public ExternalIntegrationDao(ExternalIntegrationMapper externalIntegrationMapper, @Qualifier("batchExternalIntegrationMapper") ExternalIntegrationMapper batchExternalIntegrationMapper, SqlSessionFactory sqlSessionFactory) {
        super(externalIntegrationMapper, batchExternalIntegrationMapper, sqlSessionFactory);
    }

    public List<ExternalIntegration> selectByRuleId(String ruleId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByRuleId(ruleId);
    }
}
