/*
 * Reads message monitor filters that match a criteria object. It forwards the query to the mapper
 * that the inherited getMapperWithCurrentContext returns for the caller's batchMode flag; the two
 * mappers injected in the constructor are handed to AbstractDao for that choice.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageMonitorFilterDao extends AbstractDao<MessageMonitorFilterMapper> {

    public MessageMonitorFilterDao(MessageMonitorFilterMapper messageMonitorFilterMapper, @Qualifier("batchMessageMonitorFilterMapper") MessageMonitorFilterMapper batchMessageMonitorFilterMapper, SqlSessionFactory sqlSessionFactory) {
        super(messageMonitorFilterMapper, batchMessageMonitorFilterMapper, sqlSessionFactory);
    }

    /**
     * The only query here is read-only, and the list comes back exactly as the mapper produced it.
     */
    public List<MessageMonitorFilter> searchByCriteria(MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(messageMonitorFilterSearchCriteria);
    }
}
