/*
 * Writes and deletes message data rows through a MessageDataMapper. Each call hands its batchMode
 * flag to the inherited getMapperWithCurrentContext to get the mapper it runs on.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDataDao extends AbstractDao<MessageDataMapper> {

    public MessageDataDao(MessageDataMapper messageDataMapper, @Qualifier("batchMessageDataMapper") MessageDataMapper batchMessageDataMapper, SqlSessionFactory sqlSessionFactory) {
        super(messageDataMapper, batchMessageDataMapper, sqlSessionFactory);
    }

    /**
     * The mapper is chosen when the method reference is built, before the inherited helper runs.
     * The helper receives the id list together with that bound deleteByIds, and its int result is
     * returned as is.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insertOrUpdate(String id, String organizationId, String data, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertOrUpdate(id, organizationId, data);
    }
}
