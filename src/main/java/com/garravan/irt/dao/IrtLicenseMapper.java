/*
 * MyBatis mapper for a license and its items: the license is read by organization, inserted, and
 * updated in separate calls for license data and for additional data, while items are inserted,
 * updated, searched by criteria and deleted together by license id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IrtLicenseMapper {

    int deleteLicenseItemsByLicenseId(String licenseId);

    int insert(IrtLicense irtLicense);

    int insertIrtLicenseItem(IrtLicenseItem irtLicenseItem);

    List<IrtLicenseItem> searchByCriteria(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria);

    IrtLicense selectByOrganizationId(String organizationId);

    int updateAdditionalData(IrtLicense irtLicense);

    int updateIrtLicenseItem(IrtLicenseItem irtLicenseItem);

    int updateLicenseData(IrtLicense irtLicense);
}
