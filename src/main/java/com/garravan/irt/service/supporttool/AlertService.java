/*
 * Manages alerts for one organization at a time: editing alerts and their status, attaching rules,
 * searching by consumer platform, sending notifications on demand, and replacing alert
 * attachments. Cleanup runs in three forms: removal by age, removal down to a maximum alert count,
 * and removal of the oldest attachments until their combined size fits a gigabyte budget. Alert
 * deletion for age and count goes through removeAlertsByIdsInSeparateTransaction, called via the
 * self proxy so that each chunk of at most 2000 ids commits on its own. Attachment replacement
 * diffs old and new payloads and writes only when a difference is found, then records an audit
 * entry.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.dto.request.UpdateAttachmentRequest;
import com.garravan.irt.common.dto.response.AlertsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AlertBlobStoreEntryMaintenance;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ApiManagementAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.MetricAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.RuleSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.testing.testcase.message.DifferentPayloadsTypeException;
import com.garravan.irt.util.ExcelReportBuilderUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class AlertService {

    /**
     * Upper bound on ids handled by one deletion transaction;
     * removeAlertsByIdsInSeparateTransaction asserts it, and the cleanup loops use it as their
     * chunk and page size.
     */
    private static final int THRESHOLD_FOR_BATCH_ALERT_CLEANING = 2000;

    private final AgentDao agentDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final ApiManagementAlertMetadataDao apiManagementAlertMetadataDao;
    private final MetricAlertMetadataDao metricAlertMetadataDao;
    private final AlertDao alertDao;
    private final RuleDao ruleDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserSearchService userSearchService;
    private final RuleSearchService ruleSearchService;
    private final AuditService auditService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;
    private final DiffHelper diffHelper;
    private final AlertSearchService alertSearchService;

    /**
     * Self-reference through the Spring proxy, so calls to removeAlertsByIdsInSeparateTransaction
     * get its REQUIRES_NEW transaction; a plain this-call would bypass the proxy and join the
     * caller's transaction. Lazy injection avoids a circular dependency while the bean is being
     * constructed.
     */
    @Lazy
    @Autowired
    private AlertService self;

    /**
     * The stored alert is loaded only to check that the id exists within this organization; the
     * caller's object then replaces it whole, with the organization forced to the given one and
     * the change date and user stamped here.
     */
    @Transactional
    public void updateAlert(Alert alert, String organizationId) {
        log.debug("#updateAlert(Alert alert, String organizationId): {}, {}", alert, organizationId);
        Alert oldAlert = alertDao.getByIdAndOrganizationId(alert.getId(), organizationId);
        if (oldAlert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alert.getId()));
        }

        alert.setOrganizationId(organizationId);
        alert.setChangedDate(new Date());
        alert.setChangedBy(userSearchService.retrieveCurrentUserName(false));
        alertDao.update(alert);
    }

    /**
     * Deletes in chunks of up to 2000 ids, each committed separately, and returns how many alerts
     * were actually deleted. If a chunk fails, the exception is logged rather than thrown, and
     * chunks committed before it stay deleted, so the return value can be below the number of ids
     * selected.
     */
    public int removeAlertsOlderThan(Date boundDate, String organizationId) {
        log.debug("#removeAlertsOlderThan(Date boundDate, String organizationId): {}, {}", boundDate, organizationId);
        List<String> alertIds = alertDao.selectAlertIdsWhichAreOlderThanDate(boundDate, organizationId);
        log.debug("{} alerts which are older than {} will be deleted, organization: {}", alertIds.size(), boundDate, organizationId);
        MutableInt countOfDeleted = new MutableInt(0);
        try {
            // The lambda receives one sublist at a time; a MutableInt is used because a lambda
            // cannot assign to a local int.
            AbstractDao.performPartialOperation(alertIds.size(), THRESHOLD_FOR_BATCH_ALERT_CLEANING, alertIds, subListOfAlertIds -> {
                // each chunk is deleted in its own transaction
                countOfDeleted.add(self.removeAlertsByIdsInSeparateTransaction(subListOfAlertIds));
                log.debug("{} of {} alerts are removed", countOfDeleted.getValue(), alertIds.size());
            });
            log.debug("{} alerts which are older than {} have been deleted, organization: {}", countOfDeleted.getValue(), boundDate, organizationId);
        } catch (Exception ex) {
            log.warn(String.format(
                    "Error occurred during alerts deletion, but %s of %s alerts which are older than %s have been successfully deleted, organization: %s. Error: %s",
                    countOfDeleted.getValue(),
                    alertIds.size(),
                    boundDate, organizationId, ExceptionUtils.getRootCause(ex)
            ), ex);
        }
        return countOfDeleted.getValue();
    }

    /**
     * Removes one chunk of alerts and everything keyed by them in a fresh transaction that commits
     * independently of the caller. Null or empty input returns 0 without any query; more than 2000
     * ids fails the assertion. The returned count covers alert rows only, not metadata, links or
     * attachments.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int removeAlertsByIdsInSeparateTransaction(List<String> alertIds) {
        log.debug("#removeAlertsByIdsInSeparateTransaction(List<String> alertIds): {}", alertIds.size());

        if (CollectionUtils.isEmpty(alertIds)) {
            return 0;
        }

        Assert.isTrue(alertIds.size() <= THRESHOLD_FOR_BATCH_ALERT_CLEANING, String.format("Parameters size must be less or equal to %d, actual value: %d", THRESHOLD_FOR_BATCH_ALERT_CLEANING, alertIds.size()));

        // Attachment ids are read before the alert rows are deleted, since they are found through
        // those rows and cannot be looked up afterwards.
        List<String> attachmentIds = alertDao.getAttachmentIdsByAlertIds(alertIds);

        // Metadata for every platform and the ticket links are deleted before the alert rows, so
        // no dependent row keyed by these alert ids is left behind.
        int countOfProAlertMetadataDeleted = proAlertMetadataDao.deleteByAlertIds(alertIds);
        log.debug("{} pro alert metadata entries are removed", countOfProAlertMetadataDeleted);

        int countOfCpiAlertMetadataDeleted = cpiAlertMetadataDao.deleteByAlertIds(alertIds);
        log.debug("{} cpi alert metadata entries are removed", countOfCpiAlertMetadataDeleted);

        int countOfApiManagementAlertMetadataDeleted = apiManagementAlertMetadataDao.deleteByAlertIds(alertIds);
        log.debug("{} api management alert metadata entries are removed", countOfApiManagementAlertMetadataDeleted);

        int countOfMetricAlertMetadataDeleted = metricAlertMetadataDao.deleteByAlertIds(alertIds);
        log.debug("{} metric alert metadata entries are removed", countOfMetricAlertMetadataDeleted);

        int countOfAlertLinksToTicketDeleted = alertDao.deleteLinksOnTicketsByAlertIds(alertIds);
        log.debug("{} alert links to ticket are removed", countOfAlertLinksToTicketDeleted);

        int countOfAlertsDeleted = alertDao.deleteByIds(alertIds);
        log.debug("{} alerts are removed", countOfAlertsDeleted);

        // Attachments are deleted last, using the ids gathered before the alerts were removed.
        int countOfAlertAttachmentsDeleted = blobStoreEntryDao.deleteByIds(attachmentIds, false);
        log.debug("{} alert attachments are removed", countOfAlertAttachmentsDeleted);

        return countOfAlertsDeleted;
    }

    /**
     * Attaches the Rule to each alert with a single query over the distinct rule ids rather than
     * one query per alert. An alert whose rule is not returned gets a null rule. Null or empty
     * input returns at once.
     */
    public void initRulesForAlerts(List<Alert> alerts, String organizationId, boolean initExternalIntegrations, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        Set<String> ruleIdsUsedInSelectedAlerts = Utils.getValuesSet(alerts, Alert::getRuleId);
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setRuleIds(new ArrayList<>(ruleIdsUsedInSelectedAlerts));
        List<Rule> rulesUsedInSelectedAlerts = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, batchMode);
        Map<String, Rule> rulesUsedInSelectedAlertsMap = Utils.buildIdToObjectMap(rulesUsedInSelectedAlerts, AbstractEntity::getId);
        for (Alert alert : alerts) {
            alert.setRule(rulesUsedInSelectedAlertsMap.get(alert.getRuleId()));
        }

        // Integrations are initialized once per distinct rule, and since the map hands the same
        // Rule instance to every alert with that rule id, all those alerts see the result.
        if (initExternalIntegrations) {
            for (Rule rule : rulesUsedInSelectedAlerts) {
                ruleSearchService.initExternalIntegrations(rule, false, batchMode);
            }
        }
    }

    /**
     * Trims the organization's alerts down to maxAlertsCount in batches of at most 2000. Example:
     * 4500 alerts with a limit of 1000 gives toRemove 3500, removed as a batch of 2000 and then
     * one of 1500. Each batch goes through the self proxy, so it commits in its own transaction
     * even though this method is transactional.
     */
    @Transactional
    public void removeAlertsAccordingToMaxCount(int maxAlertsCount, String organizationId, boolean batchMode) {
        log.debug("#removeAlertsAccordingToMaxCount: maxAlertsCount={}, organizationId={}", maxAlertsCount, organizationId);
        int totalAlerts = alertDao.getCountOfAllAlerts(batchMode, organizationId);
        int toRemove = totalAlerts - maxAlertsCount;

        if (toRemove <= 0) {
            log.debug("Total alerts ({}) \u2264 maxAlertsCount ({}); nothing to remove.", totalAlerts, maxAlertsCount);
            return;
        }

        int removed = 0;
        while (toRemove > 0) {
            int batch = Math.min(THRESHOLD_FOR_BATCH_ALERT_CLEANING, toRemove);
            List<String> alertIds = alertDao.getOldestAlertIdsWithLimit(batch, organizationId, batchMode);

            // An empty page ends the loop; without this check, a remaining count larger than the
            // rows the query can return would loop forever.
            if (alertIds.isEmpty()) {
                break;
            }

            self.removeAlertsByIdsInSeparateTransaction(alertIds);
            // Progress is counted from the ids fetched, not from the count the delete call
            // returns.
            removed += alertIds.size();
            toRemove -= alertIds.size();

            log.debug("Deleted {} alerts; {} left to remove", alertIds.size(), toRemove);
        }

        log.debug("Alert cleanup complete for organizationId={}. Removed {} alerts.", organizationId, removed);
    }

    /**
     * Deletes the oldest alert attachments until their total stored size is within the limit given
     * in gigabytes. Entries are paged through by a cursor of creation date and id, 2000 at a time,
     * and deletion within a page stops as soon as enough bytes are freed.
     */
    @Transactional
    public void removeAttachmentsFromAlertsAccordingToMaxTotalAttachmentSize(int maxTotalAlertAttachmentSizeGb, String organizationId, boolean batchMode) {
        Long totalBytes = blobStoreEntryDao.getPayloadsSizeSum("ALERT_ATTACHMENT", organizationId, batchMode);
        // A null sum means the query found no attachments; treating it as 0 makes the method
        // return below.
        totalBytes = totalBytes == null ? 0 : totalBytes;
        // The cast to long comes before the multiplications so they do not overflow int: 5 GB
        // gives 5 * 1073741824 = 5368709120 bytes, beyond the int range.
        long maxBytes = (long) maxTotalAlertAttachmentSizeGb * 1024 * 1024 * 1024;
        log.debug("Starting cleanup: totalBytes={} maxBytes={} organization={}", totalBytes, maxBytes, organizationId);

        long bytesToRemove = totalBytes - maxBytes;

        if (bytesToRemove <= 0) {
            log.debug("No cleanup needed: bytesToRemove={}", bytesToRemove);
            return;
        }

        // The cursor starts at the epoch with no id; after each page it is moved to the creation
        // date and id of the page's last entry and passed to the next fetch.
        Date cursorDate = new Date(0);
        String cursorId = null;
        int batch = 0;

        while (bytesToRemove > 0) {
            batch++;

            List<AlertBlobStoreEntryMaintenance> page = alertDao.fetchAttachmentsBeforeDateWithLimit(
                    cursorDate,
                    cursorId,
                    THRESHOLD_FOR_BATCH_ALERT_CLEANING,
                    organizationId,
                    batchMode
            );

            if (CollectionUtils.isEmpty(page)) {
                log.debug("Batch {}: no more entries to fetch, stopping", batch);
                break;
            }

            log.debug(
                    "Batch {}: fetched {} entries, bytesToRemove={} ",
                    batch,
                    page.size(),
                    bytesToRemove
            );

            List<String> toDelete = new ArrayList<>();
            for (AlertBlobStoreEntryMaintenance alertBlobStoreEntryMaintenance : page) {
                toDelete.add(alertBlobStoreEntryMaintenance.getId());
                // Example: with 300 bytes left to free and entries of 200 and 150 bytes, both are
                // deleted, leaving -50, and the rest of the page is kept.
                bytesToRemove -= alertBlobStoreEntryMaintenance.getPayloadSize();
                if (bytesToRemove <= 0) {
                    log.debug("Batch {}: reached target, stopping deletion loop (bytesToRemove={})", batch, bytesToRemove);
                    break;
                }
            }

            log.debug("Batch {}: deleting {} attachments, remaining bytesToRemove={}", batch, toDelete.size(), bytesToRemove);
            blobStoreEntryDao.deleteByIds(toDelete, batchMode);

            // The cursor moves past the whole page even if part of it was kept; that only matters
            // when bytes remain, and in that case the whole page was deleted.
            AlertBlobStoreEntryMaintenance last = page.get(page.size() - 1);
            cursorDate = last.getAlertCreationDate();
            cursorId = last.getId();
        }

        log.debug("Cleanup complete for organization={}", organizationId);
    }

    /**
     * Replaces an attachment's content either from edited text, when the stringified payload
     * changed, or from a separately stored entry given by payloadId. Returns false when nothing is
     * written: no new entry given, the same id given, or the diff finds no difference. Any failure
     * except DifferentPayloadsTypeException is rethrown as a RuntimeException, which rolls the
     * transaction back.
     */
    @Transactional
    public boolean updateAttachment(String alertId, UpdateAttachmentRequest request, String organizationId) {
        log.debug("#updateAttachment(String alertId, UpdateAttachmentRequest request, String organizationId): {}, {}, {}", alertId, request, organizationId);
        try {
            Alert alert = alertDao.getById(alertId);
            if (alert == null) {
                throw new IllegalArgumentException("Alert with id '" + alertId + "'wasn't found.");
            }

            // if false - attachment remains unchanged
            if (request.isStringifiedPayloadChanged()) {
                BlobStoreEntry attachment = blobStoreEntryDao.getByIdAndOrganizationId(request.getOldPayloadId(), organizationId);
                if (attachment == null) {
                    throw new IllegalArgumentException("Attachment with id '" + request.getOldPayloadId() + "'wasn't found.");
                }

                boolean isChanged = compareAndAddToChangeLogIfNeeds(attachment, request.getNewAttachmentPayload());
                if (!isChanged) {
                    return false;
                }

                // The edited text is stored as UTF-8 bytes; a null text clears both the payload
                // and its hash.
                byte[] newAttachmentPayload = request.getNewAttachmentPayload() != null ? request.getNewAttachmentPayload().getBytes("UTF-8") : null;

                BlobStoreEntry.AdditionalData additionalData = attachment.getDeserializedAdditionalData();
                // The hash is taken from the uncompressed bytes and written back into the
                // serialized additional data before the payload itself is replaced.
                additionalData.setPayloadHash(newAttachmentPayload != null ? IrtUtils.getHashFromPayload(newAttachmentPayload) : null);
                attachment.serializeAdditionalData();
                attachment.setPayload(newAttachmentPayload);
                // setPayload stored raw bytes, so for an entry kept compressed the flag is reset
                // and compress() run again, keeping the entry in its compressed form.
                if (attachment.isCompressed()) {
                    attachment.setCompressed(false);
                    attachment.compress();
                }
                // Size is measured after compression, so it counts the bytes actually stored; a
                // null payload counts as 0.
                attachment.setPayloadSize(attachment.getPayload() != null ? attachment.getPayload().length : 0);
                blobStoreEntryDao.update(attachment);
            } else {
                if (request.getPayloadId() == null) {
                    // if null, attachment remains unchanged
                    return false;
                }

                if (request.getOldPayloadId().equals(request.getPayloadId())) {
                    // no changes were made
                    return false;
                }

                // In this branch the old entry keeps its id and takes over the new entry's
                // content, creation date and author; the new entry is then deleted.
                BlobStoreEntry oldAttachment = blobStoreEntryDao.getByIdAndOrganizationId(request.getOldPayloadId(), organizationId);
                if (oldAttachment == null) {
                    throw new IllegalArgumentException("Old attachment with id '" + request.getOldPayloadId() + "'wasn't found.");
                }

                BlobStoreEntry newAttachment = blobStoreEntryDao.getByIdAndOrganizationId(request.getPayloadId(), organizationId);
                if (newAttachment == null) {
                    throw new IllegalArgumentException("New attachment with id '" + request.getPayloadId() + "'wasn't found.");
                }

                // Both payloads are turned into text so the diff compares readable content
                // whatever their compression.
                oldAttachment.stringifyPayload();
                newAttachment.stringifyPayload();
                boolean isChanged = compareAndAddToChangeLogIfNeeds(oldAttachment, newAttachment.getStringifiedPayload());
                if (!isChanged) {
                    return false;
                }

                oldAttachment.setCreationDate(newAttachment.getCreationDate());
                oldAttachment.setCreatedBy(newAttachment.getCreatedBy());
                BlobStoreEntry.AdditionalData additionalData = oldAttachment.getDeserializedAdditionalData();
                // The new entry is decompressed so the hash is computed over raw bytes, matching
                // the edited-text branch.
                newAttachment.decompress();
                byte[] decompressedPayload = newAttachment.getPayload();
                additionalData.setPayloadHash(decompressedPayload != null ? IrtUtils.getHashFromPayload(decompressedPayload) : null);
                oldAttachment.serializeAdditionalData();
                oldAttachment.setPayload(decompressedPayload);
                if (oldAttachment.isCompressed()) {
                    oldAttachment.setCompressed(false);
                    oldAttachment.compress();
                }
                oldAttachment.setPayloadSize(oldAttachment.getPayload() != null ? oldAttachment.getPayload().length : 0);
                // The new entry is removed before the old one is saved with the copied content.
                blobStoreEntryDao.deleteByIds(Collections.singletonList(newAttachment.getId()));
                blobStoreEntryDao.update(oldAttachment);
            }

            // Both branches audit under the old payload id, the one entry that still exists after
            // the update.
            AuditEntry attachmentAuditEntry = AuditService.objectLifecycleAuditEntry(
                    userSearchService.retrieveCurrentUserName(false),
                    EventName.CHANGED,
                    "Attachment was changed",
                    organizationId);

            AuditService.addAlertAttachmentLinkToAuditEntry(attachmentAuditEntry, request.getOldPayloadId());

            auditService.saveInTheSameTransaction(attachmentAuditEntry);

        } catch (DifferentPayloadsTypeException ex) {
            // This exception type passes through unchanged; every other Throwable, including the
            // not-found IllegalArgumentExceptions above, is logged and wrapped with the alert id.
            throw ex;
        } catch (Throwable ex) {
            log.error(String.format("Error occurred while updating attachment of alert with alertId: %s", alertId), ex);
            throw new RuntimeException(String.format("Error occurred while updating attachment of alert with alertId: %s. ", alertId) + ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Stores uploaded bytes as a new UPLOADED_ATTACHMENT entry in the same organization as an
     * existing payload, compressed when that payload is compressed. updateAttachment's second
     * branch reads such a separate entry by payload id, copies it into the old entry and deletes
     * it.
     */
    public BlobStoreEntry uploadAttachmentPayload(byte[] newAttachmentPayload, String oldPayloadId, String organizationId) throws IOException {
        log.debug("#uploadAttachmentPayload(byte[] newAttachmentPayload, String oldPayloadId, String organizationId): {}, {}", oldPayloadId, organizationId);

        if (newAttachmentPayload == null) {
            throw new ApplicationException("Payload should not be null");
        }

        BlobStoreEntry oldPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldPayloadId, organizationId);
        if (oldPayload == null) {
            throw new ApplicationException(String.format("Payload with id %s not found", oldPayloadId));
        }

        BlobStoreEntry newPayload = new BlobStoreEntry();
        newPayload.setOrganizationId(organizationId);
        newPayload.setPayload(newAttachmentPayload);
        if (oldPayload.isCompressed()) {
            newPayload.compress();
        }
        newPayload.setCreationDate(new Date());
        newPayload.setCreatedBy(userSearchService.retrieveCurrentUserName(false));
        // Size is read after the optional compression, so it is the stored length.
        newPayload.setPayloadSize(newPayload.getPayload().length);
        newPayload.setEntryType(BlobStoreEntryType.UPLOADED_ATTACHMENT);
        blobStoreEntryDao.insert(newPayload);

        // After the insert the entry is reduced to a truncated text preview and its bytes are
        // cleared, so the caller gets the stored id and a preview without the full payload.
        newPayload.stringifyAndTruncatePayload();
        newPayload.clearPayload();

        return newPayload;
    }

    /**
     * Picks the alert query pair by the agent's platform and, for CPI, by the consumer type: PRO,
     * CPI polling, CPI metric or API management. Any other combination leaves the alert list and
     * the total count null.
     */
    public AlertsSearchResult getAlertsByFilter(AlertsSearchRequest alertsSearchRequest, Consumer consumer, String organizationId) {
        log.debug("#getAlertsByFilter(AlertsSearchRequest alertsSearchRequest, Consumer consumer, String organizationId): {}, {}, {}", alertsSearchRequest, consumer, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(consumer.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", consumer.getAgentId()));
        }

        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setConsumerId(consumer.getId());
        alertSearchCriteria.setStartDate(alertsSearchRequest.getStartDate());
        alertSearchCriteria.setEndDate(alertsSearchRequest.getEndDate());
        // The filter's sort column names are validated and its parameters wrapped before any query
        // runs.
        if (alertsSearchRequest.getAlertFilterRequest() != null) {
            alertSearchCriteria.setAlertFilter(alertsSearchRequest.getAlertFilterRequest().toAlertFilter(organizationId));
            alertSearchCriteria.getAlertFilter().validateSortEntitiesColumnNames();
            alertSearchCriteria.getAlertFilter().wrapParams();
        }

        List<Alert> alerts = null;
        Integer countOfObjects = null;
        if (agent.getPlatform().equals(Platform.PRO)) {
            alerts = alertDao.getProAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertDao.getCountOfProAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.CPI) && consumer.getConsumerType().equals(ConsumerType.POLLING_CONSUMER)) {
            alerts = alertDao.getCpiAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertDao.getCountOfCpiAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.CPI) && consumer.getConsumerType().equals(ConsumerType.METRIC_CONSUMER)) {
            alerts = alertDao.getMetricAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertDao.getCountOfMetricAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.API_MANAGEMENT)) {
            alerts = alertDao.getApiManagementAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertDao.getCountOfApiManagementAlerts(alertSearchCriteria);
        }

        AlertsSearchResult alertsSearchResult = new AlertsSearchResult();
        alertsSearchResult.setAlerts(alerts);
        if (countOfObjects != null && alertsSearchRequest.getAlertFilterRequest() != null) {
            // The page count needs the page size from the filter request, so it is left unset when
            // there is no request or no count.
            alertsSearchResult.setCountOfPages(getCountOfPages(countOfObjects, alertsSearchRequest.getAlertFilterRequest().getCountOfObjectsOnPage()));
        }
        alertsSearchResult.setTotalCountOfObjects(countOfObjects);
        return alertsSearchResult;
    }

    /**
     * Alerts are fetched in one query by id list, so ids that match nothing are skipped silently.
     * Each found alert is saved with the new status, with the batch flag set true.
     */
    @Transactional
    public void updateAlertsStatus(List<String> alertIds, AlertStatus alertStatus, String organizationId) {
        log.debug("#updateAlertsStatus(List<String> alertIds, AlertStatus alertStatus, String organizationId): {}, {}, {}", alertIds, alertStatus, organizationId);
        boolean batchMode = true;
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, true);
        for (Alert alert : alerts) {
            alert.setStatus(alertStatus);
            alertDao.update(alert, true);
        }
    }

    /**
     * Initializes external integrations once per distinct rule, then processes each alert
     * separately so one failure does not stop the rest. Failures are collected as "id: message"
     * lines and thrown together as one ApplicationException at the end; notifications already sent
     * are not undone.
     */
    public void sendNotificationsManually(List<String> alertIds, String organizationId) {
        log.debug("#sendNotificationsManually(List<String> alertIds, String organizationId): {}, {}", alertIds, organizationId);
        boolean batchMode = false;
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        List<Alert> alerts = alertSearchService.searchAlerts(alertSearchCriteria, false);

        List<String> ruleIds = new ArrayList<>();
        for (Alert alert : alerts) {
            Rule rule = alert.getRule();
            // Rule ids already handled are kept in a list so a rule shared by several alerts is
            // initialized only once.
            if (!ruleIds.contains(rule.getId())) {
                ruleSearchService.initExternalIntegrations(rule, false, false);
                ruleIds.add(rule.getId());
            }
        }

        List<String> errorMessages = new ArrayList<>();
        for (Alert alert : alerts) {
            try {
                externalIntegrationProcessor.processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, true);
            } catch (Exception ex) {
                log.error("Can't process external integrations: ", ex);
                errorMessages.add(String.format("%s: %s", alert.getId(), ExceptionUtils.getMessage(ex)));
            }
        }

        if (CollectionUtils.isNotEmpty(errorMessages)) {
            throw new ApplicationException(String.format("External integrations were not processed successfully for the following alerts:\n%s", StringUtils.join(errorMessages, ",\n")));
        }
    }

    /**
     * Returns true when diffing the old entry's text against the new text yields any difference
     * lines; the built message is not kept beyond this check.
     */
    private boolean compareAndAddToChangeLogIfNeeds(BlobStoreEntry oldAttachment, String newAttachmentPayload) throws UnsupportedEncodingException {
        StringBuilder messageBuilder = new StringBuilder();
        comparePayloads(oldAttachment.stringifyPayload().getStringifiedPayload(), newAttachmentPayload, messageBuilder);

        if (StringUtils.isBlank(messageBuilder.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Null payloads are treated as empty text of type TEXT. When the two detected file types
     * differ, both are compared as plain text. Differences from both sides are then written to the
     * builder, each non-empty side under its own header.
     */
    private void comparePayloads(String oldAttachmentPayload, String newAttachmentPayload, StringBuilder messageBuilder) throws UnsupportedEncodingException {
        FileType oldAttachmentFileType = oldAttachmentPayload == null ?
                FileType.TEXT :
                DocumentHelper.identifyFileType(oldAttachmentPayload, StandardCharsets.UTF_8);
        FileType newAttachmentFileType = newAttachmentPayload == null ?
                FileType.TEXT :
                DocumentHelper.identifyFileType(newAttachmentPayload, StandardCharsets.UTF_8);

        List<String> oldAttachmentDifferences = new ArrayList<>();
        List<String> newAttachmentDifferences = new ArrayList<>();
        DiffReport diffReport = diffHelper.compareAndBuildReport(
                oldAttachmentPayload == null ? new byte[0] : oldAttachmentPayload.getBytes(StandardCharsets.UTF_8),
                newAttachmentPayload == null ? new byte[0] : newAttachmentPayload.getBytes(StandardCharsets.UTF_8),
                !oldAttachmentFileType.equals(newAttachmentFileType) ?
                        FileType.TEXT :
                        newAttachmentFileType
        );

        // For two XML payloads the declaration lines are compared on their own: one missing on the
        // old side is reported as created, one missing on the new side as deleted, and differing
        // ones as a change on both sides.
        if (oldAttachmentFileType.equals(newAttachmentFileType) && FileType.XML.equals(newAttachmentFileType)) {
            String xmlDeclarationOld = XMLUtils.getXmlDeclaration(oldAttachmentPayload);
            String xmlDeclarationNew = XMLUtils.getXmlDeclaration(newAttachmentPayload);
            if (StringUtils.isBlank(xmlDeclarationOld) && StringUtils.isNotBlank(xmlDeclarationNew)) {
                newAttachmentDifferences.add("Created XML declaration on line 1");
                newAttachmentDifferences.add(xmlDeclarationNew);
            } else if (StringUtils.isNotBlank(xmlDeclarationOld) && StringUtils.isBlank(xmlDeclarationNew)) {
                oldAttachmentDifferences.add("Deleted XML declaration on line 1");
                oldAttachmentDifferences.add(xmlDeclarationOld);
            } else if (!xmlDeclarationNew.equals(xmlDeclarationOld)) {
                newAttachmentDifferences.add("Change XML declaration on line 1");
                newAttachmentDifferences.add(xmlDeclarationNew);
                oldAttachmentDifferences.add("Change XML declaration on line 1");
                oldAttachmentDifferences.add(xmlDeclarationOld);
            }
        }
        // Differences from the diff report are appended after any declaration entries already in
        // the lists.
        ExcelReportBuilderUtils.fillDifferences(oldAttachmentDifferences, newAttachmentDifferences, diffReport);

        if (!oldAttachmentDifferences.isEmpty()) {
            messageBuilder.append("----------- Old payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(oldAttachmentDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
        if (!newAttachmentDifferences.isEmpty()) {
            messageBuilder.append("----------- New payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(newAttachmentDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Ceiling division of objects by page size, never below 1. Examples with 20 per page: 0 or 5
     * objects give 1, 40 give 2, and 45 give 45 / 20 + 1 = 3.
     */
    private int getCountOfPages(int countOfObjects, int countOfObjectsOnPage) {
        if (countOfObjects < countOfObjectsOnPage) {
            return 1;
        } else if (countOfObjects % countOfObjectsOnPage == 0) {
            return countOfObjects / countOfObjectsOnPage;
        } else {
            return countOfObjects / countOfObjectsOnPage + 1;
        }
    }
}
