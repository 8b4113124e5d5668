/*
 * Builds audit entries together with the links from each entry to the entities it concerns, then
 * inserts both through the audit DAO. The static factories create an INFO entry with fresh random
 * ids, an author and the current date. The static add-link methods append one link per call,
 * carrying the entity type, the id and, for test cases, templates and integration objects, a
 * title. The two save methods run inside a transaction and insert each entry before its links,
 * stamping every link with the entry's id first.
 */
package com.garravan.irt.audit;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds audit entries with links to the entities they are about, and stores them together with
 * the links in the caller's transaction.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuditService {

    private final AuditEntryDao auditEntryDao;

    /**
     * Delegates to the three-argument factory and only adds the header, so both variants share the
     * id, level and date defaults.
     */
    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String messageHeader, String organizationId) {
        AuditEntry auditEntry = objectLifecycleAuditEntry(userName, eventName, organizationId);
        auditEntry.setMessageHeader(messageHeader);
        return auditEntry;
    }

    /**
     * Id and group id are two independent random UUIDs, so every entry starts in a group of its
     * own unless a caller sets the group id later.
     */
    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setId(UUID.randomUUID().toString());
        auditEntry.setGroupId(UUID.randomUUID().toString());
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setEventName(eventName);
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setCreatedBy(userName);
        auditEntry.setCreationDate(new Date());
        return auditEntry;
    }

    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, TestCase testCase) {
        // Reads the id and title from the test case, so a null test case throws
        // NullPointerException here.
        addTestCaseLinkToAuditEntry(auditEntry, testCase.getId(), testCase.getEntityTitle());
    }

    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, String testCaseId, String testCaseTitle) {
        addLink(auditEntry, EntityType.TEST_CASE, testCaseId, testCaseTitle);
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, String testingTemplateId, String testingTemplateTitle) {
        addLink(auditEntry, EntityType.TESTING_TEMPLATE, testingTemplateId, testingTemplateTitle);
    }

    public static void addIntegrationObjectLinkToAuditEntry(AuditEntry auditEntry, IntegrationObject integrationObject) {
        addLink(auditEntry, EntityType.INTEGRATION_OBJECT, integrationObject.getId(), integrationObject.getEntityTitle());
    }

    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, Message message) {
        // Messages, runs, run results and attachments are linked by type and id only, with a null
        // title.
        addLink(auditEntry, EntityType.MESSAGE, message.getId(), null);
    }

    public static void addTestRunLinkToAuditEntry(AuditEntry auditEntry, TestRun testRun) {
        addLink(auditEntry, EntityType.TEST_RUN, testRun.getId(), null);
    }

    public static void addTestRunResultLinkToAuditEntry(AuditEntry auditEntry, TestRunResult testRunResult) {
        addLink(auditEntry, EntityType.TEST_RUN_RESULT, testRunResult.getId(), null);
    }

    public static void addMessageRunLinkToAuditEntry(AuditEntry auditEntry, MessageRun messageRun) {
        addLink(auditEntry, EntityType.MESSAGE_RUN, messageRun.getId(), null);
    }

    public static void addAlertAttachmentLinkToAuditEntry(AuditEntry auditEntry, String attachmentPayloadId) {
        addLink(auditEntry, EntityType.ALERT_ATTACHMENT, attachmentPayloadId, null);
    }

    @Transactional
    public void saveInTheSameTransaction(AuditEntry auditEntry) {
        // Single entry without batch mode; its links are inserted in the same call.
        save(auditEntry, false);
    }

    @Transactional
    public void saveInTheSameTransactionWithBatchMode(Collection<AuditEntry> auditEntries) {
        // Entries are saved one by one in the collection's iteration order, all with batch mode
        // on; an empty collection inserts nothing.
        auditEntries.forEach(auditEntry -> save(auditEntry, true));
    }

    private void save(AuditEntry auditEntry, boolean batchMode) {
        log.debug("#save: {}", auditEntry);
        // The entry row is written before any of its links.
        auditEntryDao.insert(auditEntry, batchMode);
        for (EntityToAuditEntryLink link : auditEntry.getEntityToAuditEntryLinks()) {
            // Overwrites the id that was copied when the link was built, so links follow the
            // entry's current id even if it was null or was replaced after they were added.
            link.setAuditEntryId(auditEntry.getId());
            auditEntryDao.insertEntityToAuditEntryLink(link, batchMode);
        }
    }

    private static void addLink(AuditEntry auditEntry, EntityType entityType, String entityId, String entityTitle) {
        // The link copies the entry's id at this moment; save sets it again before inserting. The
        // entry's link collection must already exist, or this throws NullPointerException.
        auditEntry.getEntityToAuditEntryLinks().add(
            EntityToAuditEntryLink.builder()
                .auditEntryId(auditEntry.getId())
                .entityId(entityId)
                .entityType(entityType)
                .entityTitle(entityTitle)
                .build()
        );
    }
}
