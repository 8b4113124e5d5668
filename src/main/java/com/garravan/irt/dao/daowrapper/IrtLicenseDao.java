/*
 * Gives callers license and license-item database operations by forwarding each call to an
 * IrtLicenseMapper. Every method passes its batchMode flag to the inherited
 * getMapperWithCurrentContext, runs one mapper method on the mapper it gets back, and returns that
 * result unchanged. The class holds no fields of its own; any state lives in AbstractDao.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;
import com.garravan.irt.dao.IrtLicenseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IrtLicenseDao extends AbstractDao<IrtLicenseMapper> {

    /**
     * The Qualifier binds the second parameter to the bean named batchIrtLicenseMapper, while the
     * first is resolved without one. All three arguments go to AbstractDao as they are.
     */
    public IrtLicenseDao(IrtLicenseMapper irtLicenseMapper, @Qualifier("batchIrtLicenseMapper") IrtLicenseMapper batchIrtLicenseMapper, SqlSessionFactory sqlSessionFactory) {
        super(irtLicenseMapper, batchIrtLicenseMapper, sqlSessionFactory);
    }

    /**
     * Items are addressed by the id of the license they belong to, not by their own ids.
     */
    public int deleteLicenseItemsByLicenseId(String licenseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLicenseItemsByLicenseId(licenseId);
    }

    public int insert(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(irtLicense);
    }

    public int insertIrtLicenseItem(IrtLicenseItem irtLicenseItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertIrtLicenseItem(irtLicenseItem);
    }

    /**
     * Returns license items, not licenses, and passes back whatever list the mapper produces.
     */
    public List<IrtLicenseItem> searchByCriteria(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(irtLicenseItemSearchCriteria);
    }

    /**
     * Yields a single license for an organization rather than a list.
     */
    public IrtLicense selectByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByOrganizationId(organizationId);
    }

    /**
     * Kept apart from updateLicenseData below; each runs its own mapper statement on the same
     * IrtLicense argument.
     */
    public int updateAdditionalData(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateAdditionalData(irtLicense);
    }

    public int updateIrtLicenseItem(IrtLicenseItem irtLicenseItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateIrtLicenseItem(irtLicenseItem);
    }

    public int updateLicenseData(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLicenseData(irtLicense);
    }
}
