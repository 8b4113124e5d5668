/*
 * Searches consumers with a criteria object through the regular or batch mapper chosen from the
 * caller's batchMode flag, and returns the mapper's list unchanged. The constructor passes the
 * default mapper, the mapper qualified "batchConsumerMapper" and the session factory to the
 * inherited base.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ConsumerDao extends AbstractDao<ConsumerMapper> {

    public ConsumerDao(ConsumerMapper consumerMapper, @Qualifier("batchConsumerMapper") ConsumerMapper batchConsumerMapper, SqlSessionFactory sqlSessionFactory) {
        super(consumerMapper, batchConsumerMapper, sqlSessionFactory);
    }

    public List<Consumer> searchByCriteria(ConsumerSearchCriteria consumerSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(consumerSearchCriteria);
    }
}
