/*
 * Reads alerts through AlertDao, either by any criteria or as one alert by id within an
 * organization.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.daowrapper.AlertDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AlertSearchService {

    private final AlertDao alertDao;

    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return alertDao.searchByCriteria(alertSearchCriteria, batchMode);
    }

    public Alert getAlertById(String alertId, String organizationId, boolean batchMode) {
        // The id lookup reuses the criteria search scoped to organizationId, so an alert of
        // another organization is not found.
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(List.of(alertId));
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        // An empty result throws ApplicationException rather than returning null; otherwise the
        // first row is returned.
        if (alerts.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
        }
        return alerts.get(0);
    }
}
