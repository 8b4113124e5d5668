/*
 * Starts only the data source, the mapper beans and Liquibase, and checks that each DAO wrapper
 * writes and reads back its rows. It covers tracked object version chains and searches, properties
 * with organization defaults, recording requests, messages, test runs and alerts. It also covers
 * iFlow search content, embeddings with vector ranking and embedding creation batches.
 * Organization and agent ids are random per test, and every query filters on them, so rows of
 * other tests or earlier data in the shared database do not show up.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.embeddingsearch.EmbeddingType;
import com.garravan.irt.common.model.embeddingsearch.HitRow;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatchStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.IflowEmbeddingCreationBatchDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentEmbeddingDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

/**
 * The data layer as the program joins it (data source, Liquibase changelog, mapper beans, DAO
 * wrappers) against the local PostgreSQL; every test rolls its rows back.
 */
@SpringBootTest(
    classes = {DataSourceConfig.class, MybatisMappersConfig.class}
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class DaoIntegrationTest {

    // JUnit creates a new instance for each test method, so these ids differ in every test.
    private final String organizationId = UUID.randomUUID().toString();
    private final String agentId = UUID.randomUUID().toString();

    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private TestRunDao testRunDao;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    @Autowired
    private AlertDao alertDao;
    @Autowired
    private IflowSearchContentDao iflowSearchContentDao;
    @Autowired
    private IflowSearchContentEmbeddingDao iflowSearchContentEmbeddingDao;
    @Autowired
    private IflowEmbeddingCreationBatchDao iflowEmbeddingCreationBatchDao;

    @Test
    void trackedObjectSearchFindsOnlyTheLastVersionOfAGroup() {
        String groupId = UUID.randomUUID().toString();
        // Builds a two-version chain: first is inserted, then last pointing back to it, then first
        // is updated to point forward; last must exist before first can name it.
        TrackedObject first = trackedObject(groupId, "v1");
        trackedObjectDao.insert(first);
        TrackedObject last = trackedObject(groupId, "v2");
        last.setPreviousVersionId(first.getId());
        // The runtime status is set on the deserialized additional data and serialized before
        // insert, to check it survives the round trip.
        last.getDeserializedAdditionalData().setRuntimeStatus("STARTED");
        last.serializeAdditionalData();
        trackedObjectDao.insert(last);
        first.setNextVersionId(last.getId());
        trackedObjectDao.update(first);

        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        // The group id is given twice; the search must still return the object once.
        criteria.setGroupIds(List.of(groupId, groupId));
        // Restricts the result to the last version of the group, so first is left out although it
        // matches the group id.
        criteria.setIsLastObjects(true);
        List<TrackedObject> found = trackedObjectDao.searchByCriteria(criteria);

        assertThat(found).extracting(TrackedObject::getId).containsExactly(last.getId());
        TrackedObject read = found.get(0);
        assertThat(read.getObjectType()).isEqualTo(TrackedObjectType.ICO);
        assertThat(read.getRegistryType()).isEqualTo(RegistryType.INTEGRATION_DIRECTORY);
        assertThat(read.getPreviousVersionId()).isEqualTo(first.getId());
        assertThat(read.getDeserializedAdditionalData().getRuntimeStatus()).isEqualTo("STARTED");
        // The forward link written by the update is stored too.
        assertThat(trackedObjectDao.getById(first.getId()).getNextVersionId()).isEqualTo(last.getId());
    }

    @Test
    void trackedObjectSearchOverMoreThan2000GroupIdsKeepsTheLastChangeDateFilter() {
        // Changed 7,200,000 ms (two hours) ago, outside the one-hour window used below.
        TrackedObject changedLongAgo = trackedObject(UUID.randomUUID().toString(), "old");
        changedLongAgo.setLastChangeDate(new Date(System.currentTimeMillis() - 7_200_000));
        trackedObjectDao.insert(changedLongAgo);
        TrackedObject changedNow = trackedObject(UUID.randomUUID().toString(), "new");
        changedNow.setLastChangeDate(new Date());
        trackedObjectDao.insert(changedNow);

        List<String> groupIds = new ArrayList<>(List.of(changedLongAgo.getGroupId(), changedNow.getGroupId()));
        // Starts at two ids and adds random ones while there are 2,000 or fewer, ending with
        // 2,001, just over the size the test name refers to.
        while (groupIds.size() <= 2000) {
            groupIds.add(UUID.randomUUID().toString());
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setGroupIds(groupIds);
        // From one hour ago: only the object changed now passes, and the large id list must not
        // make the search drop this filter.
        criteria.setFromLastChangeDate(new Date(System.currentTimeMillis() - 3_600_000));

        assertThat(trackedObjectDao.searchByCriteria(criteria)).extracting(TrackedObject::getId).containsExactly(changedNow.getId());
    }

    @Test
    void propertyIsStoredPerOrganizationAndAMissingOneFallsBackToTheDefault() {
        propertyDao.insert(new Property(organizationId, "skipSynchronizationOfDataTypesByDefault", "true"));

        Property stored = propertyDao.getByOrganizationIdAndName(organizationId, "skipSynchronizationOfDataTypesByDefault");
        assertThat(stored.getId()).isNotNull();
        assertThat(stored.getValue()).isEqualTo("true");
        // The stored "true" wins over the default false passed in.
        assertThat(propertyDao.isSkipSynchronizationOfDataTypesByDefault(organizationId, false)).isTrue();

        String otherOrganizationId = UUID.randomUUID().toString();
        // With a default given, an organization without the property gets an unsaved Property
        // carrying the default, hence the null id.
        Property fallback = propertyDao.getByOrganizationIdAndName(otherOrganizationId, "skipSynchronizationOfDataTypesByDefault", "false");
        assertThat(fallback.getId()).isNull();
        // No stored value, so the default false passed in is returned.
        assertThat(propertyDao.isSkipSynchronizationOfDataTypesByDefault(otherOrganizationId, false)).isFalse();
        // a property stored without organization is every organization's default
        assertThat(propertyDao.getByOrganizationIdAndName(otherOrganizationId, "maxTestDataSizeToDownload").getValue()).isEqualTo("50");
    }

    @Test
    void startedRecordingIsPolledForItsAgentAndAnEmptyListOfTestRunsSelectsNoRecording() {
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(organizationId);
        recordingRequest.setAgentId(agentId);
        recordingRequest.setState(RecordingStatus.STARTED);
        // Stored STARTED without a test run id, which is what the polling query below looks for.
        recordingRequestDao.insert(recordingRequest, false);

        assertThat(recordingRequestDao.selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId)).containsExactly(recordingRequest.getId());
        RecordingRequestSearchCriteria ofNoTestRun = new RecordingRequestSearchCriteria(organizationId);
        // An empty list of test run ids must select nothing rather than be treated as no filter.
        ofNoTestRun.setTestRunIds(List.of());
        assertThat(recordingRequestDao.searchByCriteria(ofNoTestRun, false)).isEmpty();
    }

    @Test
    void messageIsFoundByIdWithinItsOrganizationAndByExternalId() {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setTestCaseId(UUID.randomUUID().toString());
        message.setGroupId(UUID.randomUUID().toString());
        message.setDirection(Direction.INBOUND);
        message.setExternalId(UUID.randomUUID().toString());
        message.setTitle("order");
        message.setCreationDate(new Date());
        messageDao.insert(message);

        Message read = messageDao.selectByIdAndOrganizationId(message.getId(), organizationId);
        assertThat(read.getDirection()).isEqualTo(Direction.INBOUND);
        assertThat(read.getGroupId()).isEqualTo(message.getGroupId());
        assertThat(read.getTitle()).isEqualTo("order");
        // The same id under another organization is not found.
        assertThat(messageDao.selectByIdAndOrganizationId(message.getId(), UUID.randomUUID().toString())).isNull();
        // The external id lookup returns the message id in a list.
        assertThat(messageDao.selectMessageIdOrTestRunResultIdByExternalId(message.getExternalId())).containsExactly(message.getId());
    }

    @Test
    void testRunIsReadBackWithinItsOrganization() {
        TestRun testRun = new TestRun();
        testRun.setOrganizationId(organizationId);
        testRun.setTestCaseId(UUID.randomUUID().toString());
        testRun.setTestCaseType(TestCaseType.BASELINE);
        testRun.setStatus(TestRunStatus.UNFINISHED);
        testRun.setRunDate(new Date());
        testRun.setDuration(1500L);
        testRun.setTotalTestedMessagesCount(3);
        testRunDao.insert(testRun, false);

        TestRun read = testRunDao.getByIdAndOrganizationId(testRun.getId(), organizationId);
        assertThat(read.getTestCaseId()).isEqualTo(testRun.getTestCaseId());
        assertThat(read.getTestCaseType()).isEqualTo(TestCaseType.BASELINE);
        assertThat(read.getStatus()).isEqualTo(TestRunStatus.UNFINISHED);
        assertThat(read.getDuration()).isEqualTo(1500L);
        assertThat(read.getTotalTestedMessagesCount()).isEqualTo(3);
        // A test run is visible only within its own organization.
        assertThat(testRunDao.getByIdAndOrganizationId(testRun.getId(), UUID.randomUUID().toString())).isNull();
    }

    @Test
    void alertKeepsItsTypeStatusAndAdditionalData() {
        Alert alert = new Alert();
        alert.setOrganizationId(organizationId);
        alert.setConsumerId(UUID.randomUUID().toString());
        alert.setType(AlertType.CPI_MESSAGE_ALERT);
        alert.setStatus(AlertStatus.NEW);
        alert.setAlertTime(new Date());
        // The agent id lives in the additional data, serialized before insert and deserialized
        // when read.
        alert.getDeserializedAdditionalData().setAgentId(agentId);
        alert.serializeAdditionalData();
        alertDao.insert(alert, false);

        Alert read = alertDao.getByIdAndOrganizationId(alert.getId(), organizationId);
        assertThat(read.getType()).isEqualTo(AlertType.CPI_MESSAGE_ALERT);
        assertThat(read.getStatus()).isEqualTo(AlertStatus.NEW);
        assertThat(read.getDeserializedAdditionalData().getAgentId()).isEqualTo(agentId);
    }

    // Entry, embedding and batch are written as IflowSearchContentGenerationService and
    // IflowEmbeddingCreationBatchService write them: without an id, which the insert provides.
    @Test
    void searchContentIsFoundByGroupIdAndByItsWords() {
        // The search content table must exist after Liquibase ran, before any insert into it.
        assertThat(iflowSearchContentDao.iflowSearchContentTableExists()).isTrue();
        IflowSearchContentEntry entry = searchContentEntry(UUID.randomUUID().toString());
        iflowSearchContentDao.insert(entry);

        // The insert fills in the id of the entry.
        assertThat(entry.getId()).isNotNull();
        IflowSearchContentEntry read = iflowSearchContentDao.findByGroupId(entry.getGroupId(), agentId, organizationId);
        assertThat(read.getId()).isEqualTo(entry.getId());
        assertThat(read.getNormalizedDescription()).isEqualTo(entry.getNormalizedDescription());
        // "SALES" and "orders" both match words of the normalized description although "SALES"
        // differs in case, so matching ignores case; "invoice" is absent and finds nothing. 10
        // caps the number of group ids.
        assertThat(iflowSearchContentDao.findGroupIdsByExactPartsMatching(List.of("SALES", "orders"), agentId, organizationId, 10))
            .containsExactly(entry.getGroupId());
        assertThat(iflowSearchContentDao.findGroupIdsByExactPartsMatching(List.of("invoice"), agentId, organizationId, 10)).isEmpty();
    }

    @Test
    void completedEmbeddingIsReadBackAndRankedByCosineDistance() {
        IflowSearchContentEntry entry = searchContentEntry(UUID.randomUUID().toString());
        iflowSearchContentDao.insert(entry);
        IflowSearchContentEmbedding embedding = new IflowSearchContentEmbedding();
        embedding.setIflowSearchContentId(entry.getId());
        // Inserted as PENDING without a vector; the vector and the COMPLETED status are written
        // together by the next call.
        embedding.setStatus(IflowEmbeddingStatus.PENDING);
        embedding.setEmbeddingType(EmbeddingType.PROCESS_LOGIC);
        embedding.setDescription("replicates sales orders");
        embedding.setAgentId(agentId);
        embedding.setOrganizationId(organizationId);
        iflowSearchContentEmbeddingDao.insert(embedding);
        iflowSearchContentEmbeddingDao.updateVectorValuesById(new float[] {1f, 0f, 0f}, embedding.getId(), agentId, organizationId, IflowEmbeddingStatus.COMPLETED);

        List<IflowSearchContentEmbedding> read = iflowSearchContentEmbeddingDao.findByIflowSearchContentId(entry.getId(), agentId, organizationId);
        assertThat(read).hasSize(1);
        assertThat(read.get(0).getStatus()).isEqualTo(IflowEmbeddingStatus.COMPLETED);
        assertThat(read.get(0).getEmbeddingType()).isEqualTo(EmbeddingType.PROCESS_LOGIC);
        assertThat(read.get(0).getVectorValues()).containsExactly(1f, 0f, 0f);

        // The query vector goes in as text. Cosine distance to (1, 0, 0) is 1 − 0.6 / (1 × 1) =
        // 0.4, since the query's length is √(0.36 + 0.64) = 1.
        List<HitRow> hits = iflowSearchContentEmbeddingDao.searchTopK("[0.6,0.8,0]", List.of(entry.getGroupId()), agentId, organizationId, 5);
        assertThat(hits).hasSize(1);
        assertThat(hits.get(0).getGroupId()).isEqualTo(entry.getGroupId());
        assertThat(hits.get(0).getDistance()).isCloseTo(0.4, within(1e-5));
    }

    @Test
    void submittedBatchIsActiveUntilItIsCompleted() {
        // The factory creates the batch in status SUBMITTED, which counts as active.
        IflowEmbeddingCreationBatch batch = IflowEmbeddingCreationBatch.newIflowEmbeddingCreationBatch("batch_1", "file_1", agentId, organizationId);
        iflowEmbeddingCreationBatchDao.insert(batch);

        assertThat(batch.getId()).isNotNull();
        List<IflowEmbeddingCreationBatch> active = iflowEmbeddingCreationBatchDao.findActiveBatchesForAgent(agentId, organizationId);
        assertThat(active).extracting(IflowEmbeddingCreationBatch::getId).containsExactly(batch.getId());
        assertThat(active.get(0).getOpenaiBatchId()).isEqualTo("batch_1");
        assertThat(active.get(0).getStatus()).isEqualTo(IflowEmbeddingCreationBatchStatus.SUBMITTED);

        // Once COMPLETED, the batch no longer appears among the agent's active batches.
        batch.setStatus(IflowEmbeddingCreationBatchStatus.COMPLETED);
        batch.setUpdatedAt(new Date());
        iflowEmbeddingCreationBatchDao.update(batch);
        assertThat(iflowEmbeddingCreationBatchDao.findActiveBatchesForAgent(agentId, organizationId)).isEmpty();
    }

    // An ICO in the integration directory; only the version text differs between calls, in the
    // external version id.
    private TrackedObject trackedObject(String groupId, String version) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(organizationId);
        trackedObject.setAgentId(agentId);
        trackedObject.setGroupId(groupId);
        trackedObject.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
        trackedObject.setObjectType(TrackedObjectType.ICO);
        trackedObject.setName("ICO_Orders");
        trackedObject.setExternalId("ico-orders");
        trackedObject.setExternalVersionId("ico-orders-" + version);
        trackedObject.setCreationDate(new Date());
        return trackedObject;
    }

    // The normalized description holds the words the exact-parts search above looks for.
    private IflowSearchContentEntry searchContentEntry(String groupId) {
        IflowSearchContentEntry entry = new IflowSearchContentEntry();
        entry.setGroupId(groupId);
        entry.setAgentId(agentId);
        entry.setOrganizationId(organizationId);
        entry.setModelName("text-embedding-3-large");
        entry.setNormalizedDescription("Replicates sales orders from the shop to the ERP");
        return entry;
    }
}
