/*
 * MyBatis mapper for alerts and their attachment and ticket links. Reads come as single lookups by
 * id, criteria searches, and, for each of the pro, CPI, metric and API-management kinds, a page
 * query paired with a count query that takes the same criteria object. Writes insert and update
 * alerts, link attachments, and delete alerts together with their attachment and ticket links in
 * bulk by id list; the int results are affected row counts, as MyBatis returns for write
 * statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.AlertBlobStoreEntryMaintenance;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AlertMapper {

    /**
     * Returns ids rather than rows; the methods below that take id lists accept such lists.
     */
    List<String> selectAlertIdsWhichAreOlderThanDate(Date boundDate, String organizationId);

    Alert getById(String id);

    Alert getByIdAndOrganizationId(String id, String organizationId);

    List<String> getAttachmentIdsByAlertIds(List<String> alertIds);

    List<String> getAttachmentIdsByAlertId(String alertId);

    List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    Integer getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    Integer getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    Integer getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    Integer getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria);

    int getCountOfAllAlerts(String organizationId);

    List<String> getOldestAlertIdsWithLimit(int limit, String organizationId);

    List<AlertBlobStoreEntryMaintenance> fetchAttachmentsBeforeDateWithLimit(Date lastDate, String lastId, int pageSize, String organizationId);

    /**
     * The single Alert return type means the mapped statement must yield at most one row; MyBatis
     * throws TooManyResultsException otherwise.
     */
    Alert getTheLatestSimilarAlertThatHasNotifications(String ruleId, String errorHash, Date leftBoundDate, String organizationId);

    List<Alert> getByTicketId(String ticketId);

    /**
     * The result is a boxed Date, so it is null when no row matches.
     */
    Date getMaxAlertTimeByConsumerIdAndAlertType(String consumerId, AlertType alertType);

    int insert(Alert alert);

    int insertAttachmentLink(String alertId, String blobStoreEntryId);

    int update(Alert alert);

    int deleteByIds(List<String> alertIds);

    int deleteLinksOnTicketsByAlertIds(List<String> alertIds);

    int deleteAttachmentsByAlertIds(List<String> alertIds);

    int deleteByRuleIds(List<String> ruleIds);
}
