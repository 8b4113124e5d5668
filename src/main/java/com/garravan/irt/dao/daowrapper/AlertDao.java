/*
 * Alert data access that forwards each call to an AlertMapper obtained from AbstractDao's
 * getMapperWithCurrentContext. Two-argument overloads take an explicit batchMode flag, and
 * one-argument overloads fill it from isBatchContext(). Methods that take id lists, or criteria
 * holding alert or rule id lists, go through AbstractDao's partial-operation helpers, so the
 * mapper receives the list in parts; list results are concatenated and counts are summed. The
 * remaining methods delegate directly with unchanged arguments.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.AlertBlobStoreEntryMaintenance;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A Spring component also marked with DaoComponent; every mapper access goes through the
 * AbstractDao methods it inherits.
 */
@Component
@DaoComponent
public class AlertDao extends AbstractDao<AlertMapper> {

    /**
     * Hands AbstractDao the default mapper, the one qualified as batchAlertMapper, and the session
     * factory; the batchMode flags in this class are passed on to getMapperWithCurrentContext.
     */
    public AlertDao(AlertMapper alertMapper, @Qualifier("batchAlertMapper") AlertMapper batchAlertMapper, SqlSessionFactory sqlSessionFactory) {
        super(alertMapper, batchAlertMapper, sqlSessionFactory);
    }

    /**
     * Like getById, getByIdAndOrganizationId, insertAttachmentLink and deleteByRuleIds, this has
     * no batchMode form and uses the no-argument getMapperWithCurrentContext.
     */
    public List<String> selectAlertIdsWhichAreOlderThanDate(Date boundDate, String organizationId) {
        return getMapperWithCurrentContext().selectAlertIdsWhichAreOlderThanDate(boundDate, organizationId);
    }

    public Alert getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public Alert getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Takes batchMode from isBatchContext(); the same one-argument pattern recurs for deleteByIds,
     * update and the page and count lookups.
     */
    public List<String> getAttachmentIdsByAlertIds(List<String> alertIds) {
        return getAttachmentIdsByAlertIds(alertIds, isBatchContext());
    }

    public List<String> getAttachmentIdsByAlertIds(List<String> alertIds, boolean batchMode) {
        // CollectionUtils.size gives 0 for a null list, so a null alertIds yields a count of 0
        // instead of an exception here.
        int numberOfParams = CollectionUtils.size(alertIds);
        List<String> pairOfStringsList = new ArrayList<>();
        // Each part's attachment ids are appended in part order with no de-duplication. The list
        // starts empty, so it is returned empty, not null, when no part adds ids.
        super.<String>performPartialOperation(
            numberOfParams,
            alertIds,
            partOfParams -> pairOfStringsList.addAll(getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertIds(partOfParams))
        );
        return pairOfStringsList;
    }

    public int deleteByIds(List<String> alertIds) {
        return deleteByIds(alertIds, isBatchContext());
    }

    /**
     * The mapper for batchMode is resolved once, when the method reference is created, and that
     * same instance serves every part; the int helper returns the combined result.
     */
    public int deleteByIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteLinksOnTicketsByAlertIds(List<String> alertIds) {
        return deleteLinksOnTicketsByAlertIds(alertIds, isBatchContext());
    }

    public int deleteLinksOnTicketsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(batchMode)::deleteLinksOnTicketsByAlertIds
        );
    }

    /**
     * Has only the explicit-flag form, unlike the other delete methods, so callers must choose
     * batchMode.
     */
    public int deleteAttachmentsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(batchMode)::deleteAttachmentsByAlertIds
        );
    }

    /**
     * Only the explicit-flag form exists; it shares the list-splitting helper with the page
     * queries.
     */
    public List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::searchByCriteria
        );
    }

    public List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getProAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getProAlertsOnPage
        );
    }

    public int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfProAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getCountOfProAlerts
        );
    }

    public int getCountOfAllAlerts(boolean batchMode, String organizationId) {
        return getMapperWithCurrentContext(batchMode).getCountOfAllAlerts(organizationId);
    }

    public List<String> getOldestAlertIdsWithLimit(int limit, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getOldestAlertIdsWithLimit(limit, organizationId);
    }

    /**
     * lastDate, lastId and pageSize are passed through unchanged; no splitting or paging logic
     * runs in this class.
     */
    public List<AlertBlobStoreEntryMaintenance> fetchAttachmentsBeforeDateWithLimit(Date lastDate, String lastId, int pageSize, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).fetchAttachmentsBeforeDateWithLimit(lastDate, lastId, pageSize, organizationId);
    }

    public List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getCpiAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getCpiAlertsOnPage
        );
    }

    public int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfCpiAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getCountOfCpiAlerts
        );
    }

    public List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getMetricAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getMetricAlertsOnPage
        );
    }

    public int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfMetricAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getCountOfMetricAlerts
        );
    }

    public List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getApiManagementAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getApiManagementAlertsOnPage
        );
    }

    public Alert getTheLatestSimilarAlertThatHasNotifications(String ruleId,
                                                              String errorHash,
                                                              Date leftBoundDate,
                                                              String organizationId,
                                                              boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTheLatestSimilarAlertThatHasNotifications(ruleId, errorHash, leftBoundDate, organizationId);
    }

    public int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfApiManagementAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
            alertSearchCriteria,
            getMapperWithCurrentContext(batchMode)::getCountOfApiManagementAlerts
        );
    }

    public List<Alert> getByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTicketId(ticketId);
    }

    public Date getMaxAlertTimeByConsumerIdAndAlertType(String consumerId, AlertType alertType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxAlertTimeByConsumerIdAndAlertType(consumerId, alertType);
    }

    public List<String> getAttachmentIdsByAlertId(String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertId(alertId);
    }

    /**
     * Only the explicit-flag form exists, and the mapper's int result is returned unchanged.
     */
    public int insert(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(alert);
    }

    public int insertAttachmentLink(String alertId, String blobStoreEntryId) {
        return getMapperWithCurrentContext().insertAttachmentLink(alertId, blobStoreEntryId);
    }

    public int update(Alert alert) {
        return update(alert, isBatchContext());
    }

    public int update(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(alert);
    }

    /**
     * Runs a list-returning query once per part and concatenates the results. The total passed as
     * the element count covers both alert ids and rule ids, but only one of the two lists supplies
     * the parts. A single copy of the criteria is reused across parts, and each setter replaces
     * the previous part's list on it.
     */
    private List<Alert> applyMethodThatReturnAlerts(
        AlertSearchCriteria alertSearchCriteria,
        Function<AlertSearchCriteria, List<Alert>> method
    ) {
        // Example: 3 alert ids and 2,500 rule ids give a total of 2,503. If 3 does not exceed
        // MAX_NUMBER_OF_PARAMS_IN_LIST, the branch below takes the rule-id path, so the rule ids
        // supply the parts.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        List<Alert> alerts = new ArrayList<>();
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        // large alert id lists are split into chunks; otherwise the rule ids are chunked
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(
                numberOfElementsInAllLists,
                alertSearchCriteria.getAlertIds(),
                partOfParams -> {
                    // The copy keeps the full rule id list for every alert-id part, so both
                    // filters apply to each call.
                    partialAlertSearchCriteria.setAlertIds(partOfParams);
                    alerts.addAll(method.apply(partialAlertSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                alertSearchCriteria.getRuleIds(),
                partOfParams -> {
                    // The alert ids on the copy stay as copied, so each call filters by the full
                    // alert id list plus one rule-id part.
                    partialAlertSearchCriteria.setRuleIds(partOfParams);
                    alerts.addAll(method.apply(partialAlertSearchCriteria));
                }
            );
        }
        return alerts;
    }

    /**
     * Uses the same split as applyMethodThatReturnAlerts but sums the per-part counts. For
     * example, parts returning 40 and 15 give 55.
     */
    private int applyMethodThatReturnCountOfAlerts(
        AlertSearchCriteria alertSearchCriteria,
        Function<AlertSearchCriteria, Integer> method
    ) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        // A MutableInt holds the running sum because a lambda cannot reassign a local int
        // variable.
        MutableInt countOfAlerts = new MutableInt(0);
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(
                numberOfElementsInAllLists,
                alertSearchCriteria.getAlertIds(),
                partOfParams -> {
                    partialAlertSearchCriteria.setAlertIds(partOfParams);
                    countOfAlerts.add(method.apply(partialAlertSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                alertSearchCriteria.getRuleIds(),
                partOfParams -> {
                    partialAlertSearchCriteria.setRuleIds(partOfParams);
                    countOfAlerts.add(method.apply(partialAlertSearchCriteria));
                }
            );
        }
        return countOfAlerts.getValue();
    }

    /**
     * The whole rule id list goes to the mapper in one call, with no partial-operation helper.
     */
    public int deleteByRuleIds(List<String> ruleIds) {
        return getMapperWithCurrentContext().deleteByRuleIds(ruleIds);
    }

    /**
     * Adds the sizes of the alert id and rule id lists, each counting as 0 when null. For example,
     * 5 alert ids and a null rule list give 5.
     */
    private int getNumberOfElementsInAllLists(AlertSearchCriteria alertSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getAlertIds());
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getRuleIds());
        return numberOfElementsInAllLists;
    }
}
