/*
 * Reads, writes and deletes named properties for each organization through a PropertyMapper from
 * the inherited getMapperWithCurrentContext. Overloads either take an explicit isBatch flag or use
 * the current context, directly or through isBatchContext(). The overloads that take a
 * defaultValue never return null: when no row is found they substitute an in-memory Property
 * holding the default, and these methods do not persist it.
 * isSkipSynchronizationOfDataTypesByDefault builds on that lookup to turn one stored property into
 * a boolean.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.config.DaoComponent;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
@Slf4j
public class PropertyDao extends AbstractDao<PropertyMapper> {

    public PropertyDao(
        PropertyMapper mapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchPropertyMapper, sqlSessionFactory);
    }

    public Property getByOrganizationIdAndName(
        String organizationId,
        String name,
        boolean isBatch
    ) {
        // This variant does no null handling of its own; callers that need a value in every case
        // use the defaultValue overloads below.
        return getMapperWithCurrentContext(isBatch).getByOrganizationIdAndName(organizationId, name);
    }

    public Property getByOrganizationIdAndName(
        String organizationId,
        String name
    ) {
        return getMapperWithCurrentContext().getByOrganizationIdAndName(organizationId, name);
    }

    public Property getByOrganizationIdAndName(
        String organizationId,
        String name,
        String defaultValue,
        boolean isBatch
    ) {
        Property property = getMapperWithCurrentContext(isBatch).getByOrganizationIdAndName(organizationId, name);
        // When the mapper returns null, the fallback Property is built from the given arguments
        // and this method inserts nothing, so the default lives only in the returned object.
        return property != null ? property : new Property(organizationId, name, defaultValue);
    }

    public Property getByOrganizationIdAndName(
        String organizationId,
        String name,
        String defaultValue
    ) {
        // Gets the flag from isBatchContext(), unlike the four-argument form above where the
        // caller supplies it.
        return getByOrganizationIdAndName(organizationId, name, defaultValue, isBatchContext());
    }

    public int insert(Property property) {
        return getMapperWithCurrentContext().insert(property);
    }

    public int insert(Property property, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).insert(property);
    }

    public int update(Property property, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).update(property);
    }

    public int deleteByOrganizationIdAndName(
        String organizationId,
        String name
    ) {
        // Delegates with isBatchContext() as the flag and returns the mapper's int result from the
        // three-argument form.
        return deleteByOrganizationIdAndName(organizationId, name, isBatchContext());
    }

    public int deleteByOrganizationIdAndName(
        String organizationId,
        String name,
        boolean isBatch
    ) {
        return getMapperWithCurrentContext(isBatch).deleteByOrganizationIdAndName(organizationId, name);
    }

    public boolean isSkipSynchronizationOfDataTypesByDefault(String organizationId, boolean isBatch) {
        // A missing property falls back to "false", so an organization without this row gets
        // false.
        Property property = getByOrganizationIdAndName(organizationId, "skipSynchronizationOfDataTypesByDefault", "false", isBatch);
        // Calling equals on the literal is case-sensitive and tolerates a null value: "true" gives
        // true, while "TRUE", "yes" or null all give false.
        return "true".equals(property.getValue());

    }


}
