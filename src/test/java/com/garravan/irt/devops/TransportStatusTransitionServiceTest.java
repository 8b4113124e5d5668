/*
 * Integration tests for transport approval transitions made through updateTransportStatus, on a
 * landscape that requires approval and lists one reviewer email in its additional data JSON. Each
 * test runs in a rolled-back transaction, and published events are recorded. setUp builds the
 * service by hand from the wired DAOs, with null for the collaborators it does not wire, and
 * inserts the landscape. Helpers insert transports straight into a chosen status and read them
 * back by id, so every assertion checks the persisted row and not just the return value.
 */
package com.garravan.irt.devops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Transport approval status changes on a PI (non-CPI) landscape, against the local PostgreSQL.
 * The validation and configuration-snapshot services are not reached on these paths (no transport
 * items, no registry type that supports validation) and are left out.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, TransportSearchService.class,
        TransportModelInitializationService.class, LandscapeSearchService.class, LandscapeModelInitializationService.class, UserSearchService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@RecordApplicationEvents
@Transactional
class TransportStatusTransitionServiceTest {

    // The default creator of inserted transports; it is not in the landscape's reviewer list, so
    // it can request approval but not approve or decline.
    private static final String DEVELOPER = "dev@example.com";
    // The only address in the landscape's transportReviewerEmails, and so the only user allowed to
    // approve or decline.
    private static final String REVIEWER = "reviewer@example.com";

    // A random organization per test instance, so every lookup only sees this test's rows.
    private final String organizationId = UUID.randomUUID().toString();

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private TransportDao transportDao;
    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private LandscapeDao landscapeDao;
    @Autowired
    private TransportSearchService transportSearchService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private ApplicationEvents applicationEvents;

    private TransportStatusTransitionService service;
    private Landscape landscape;

    @BeforeEach
    void setUp() {
        // Constructed directly because the context does not hold all of its collaborators. The
        // shared publisher lets applicationEvents capture what it publishes.
        service = new TransportStatusTransitionService(
            agentDao, trackedObjectDao, transportDao, propertyDao, blobStoreEntryDao, transportSearchService,
            null, null, null, null, new ObjectMapper(), applicationEventPublisher
        );
        // requireTransportApproval(true) turns on the approval step these tests go through. The
        // additionalData JSON supplies the reviewer list the service checks users against.
        landscape = Landscape.builder().name("PI DEV-QA").platform(Platform.PRO).binary(true)
            .requireTransportApproval(true).organizationId(organizationId)
            .additionalData("{\"transportReviewerEmails\":[\"" + REVIEWER + "\"]}").build();
        landscapeDao.insert(landscape, false);
    }

    // A full round trip: the developer requests approval, then the reviewer declines by sending
    // the transport back to CREATED with a comment.
    @Test
    void requestsApprovalAndLetsTheReviewerDeclineWithAComment() {
        String transportId = insertTransport(TransportStatus.CREATED);

        // Moving CREATED to WAITING_FOR_APPROVAL is how the developer requests approval; the call
        // returns true on success.
        assertThat(service.updateTransportStatus(transportId, request(TransportStatus.WAITING_FOR_APPROVAL, null),
            organizationId, DEVELOPER, "Dev", false)).isTrue();
        assertThat(stored(transportId).getStatus()).isEqualTo(TransportStatus.WAITING_FOR_APPROVAL);

        // When a reviewer requests CREATED on a waiting transport, that counts as a decline, and
        // the request's reviewer comment is stored with it.
        assertThat(service.updateTransportStatus(transportId, request(TransportStatus.CREATED, "rename the channel"),
            organizationId, REVIEWER, "Reviewer", false)).isTrue();
        Transport transport = stored(transportId);
        assertThat(transport.getStatus()).isEqualTo(TransportStatus.CREATED);
        // The approval history keeps both steps in order. The request is logged with a fixed
        // comment, "Approval requested", and the decline with the reviewer's text.
        assertThat(transport.getDeserializedAdditionalData().getTransportApprovalDataList())
            .extracting(TransportApprovalData::getTransportApprovalStatus, TransportApprovalData::getReviewerComment)
            .containsExactly(
                tuple(TransportApprovalStatus.SENT_TO_APPROVAL, "Approval requested"),
                tuple(TransportApprovalStatus.DECLINED, "rename the channel")
            );
        // Each of the two transitions published one webhook event and one approval event, giving
        // two of each.
        assertThat(applicationEvents.stream(WebhookTransportEvent.class)).hasSize(2);
        assertThat(applicationEvents.stream(ApprovalStartedOrCompleted.class)).hasSize(2);
    }

    // Every call here is expected to be refused. The last assertion checks that none of the
    // refusals changed the waiting transport.
    @Test
    void refusesTransitionsFromTheWrongStatusByTheWrongUserOrWithoutAComment() {
        String created = insertTransport(TransportStatus.CREATED);
        String waiting = insertTransport(TransportStatus.WAITING_FOR_APPROVAL);

        // Requesting IN_PROGRESS counts as an approval, and approval needs WAITING_FOR_APPROVAL,
        // so it is refused for a CREATED transport even when the reviewer asks.
        assertThatThrownBy(() -> service.updateTransportStatus(created, request(TransportStatus.IN_PROGRESS, null), organizationId, REVIEWER, "R", false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("can be approved only if it has status WAITING_FOR_APPROVAL");
        // Approval can be requested again only from CREATED, not from a transport that is already
        // waiting.
        assertThatThrownBy(() -> service.updateTransportStatus(waiting, request(TransportStatus.WAITING_FOR_APPROVAL, null), organizationId, DEVELOPER, "D", false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("only if it is in CREATED status");
        // A waiting transport may not jump straight to IMPORTED; the exact message names both
        // statuses.
        assertThatThrownBy(() -> service.updateTransportStatus(waiting, request(TransportStatus.IMPORTED, null), organizationId, REVIEWER, "R", false))
            .isInstanceOf(ApplicationException.class).hasMessage("Status change WAITING_FOR_APPROVAL to IMPORTED is not allowed");
        // Only the landscape's reviewers approve or decline.
        assertThatThrownBy(() -> service.updateTransportStatus(waiting, request(TransportStatus.IN_PROGRESS, null), organizationId, DEVELOPER, "D", false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("User dev@example.com cannot approve Transport");
        // An empty string is refused just like a missing comment when declining.
        assertThatThrownBy(() -> service.updateTransportStatus(waiting, request(TransportStatus.CREATED, ""), organizationId, REVIEWER, "R", false))
            .isInstanceOf(ApplicationException.class).hasMessage("Comment must be provided for declining Transport");

        // With self-approval switched off, a reviewer who created the transport may not approve it.
        propertyDao.insert(new Property(organizationId, "transportCreatorCanApproveOwnTransports", "false"));
        // The reviewer is also the creator here, so with the property above set to false the
        // reviewer loses the right to decide on it.
        String own = insertTransport(TransportStatus.WAITING_FOR_APPROVAL, REVIEWER);
        // Asking for DECLINED directly is treated as a decline, and it is refused with a "cannot
        // decline" message rather than an approval message.
        assertThatThrownBy(() -> service.updateTransportStatus(own, request(TransportStatus.DECLINED, "no"), organizationId, REVIEWER, "R", false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("cannot decline Transport");

        // After all the refused calls, the waiting transport is still in its original status.
        assertThat(stored(waiting).getStatus()).isEqualTo(TransportStatus.WAITING_FOR_APPROVAL);
    }

    // Shorthand for inserting a transport created by DEVELOPER.
    private String insertTransport(TransportStatus status) {
        return insertTransport(status, DEVELOPER);
    }

    // Inserts an active transport on the setUp landscape directly in the given status, bypassing
    // the service, and returns the id that insert filled in.
    private String insertTransport(TransportStatus status, String createdBy) {
        Transport transport = new Transport();
        transport.setName("Orders");
        transport.setLandscapeId(landscape.getId());
        transport.setCreationDate(new Date());
        transport.setCreatedBy(createdBy);
        transport.setStatus(status);
        transport.setTechnicalTransportId("TR-" + UUID.randomUUID());
        transport.setActive(true);
        transport.setOrganizationId(organizationId);
        transportDao.insert(transport);
        return transport.getId();
    }

    // Reads the persisted row back, so assertions see what the service saved rather than any
    // in-memory object.
    private Transport stored(String transportId) {
        return transportDao.getByIdAndOrganizationId(transportId, organizationId);
    }

    // Builds a status-change request. A null comment means no reviewer comment was given.
    private static UpdateTransportStatusRequest request(TransportStatus status, String comment) {
        UpdateTransportStatusRequest request = new UpdateTransportStatusRequest();
        request.setTransportStatus(status);
        request.setReviewerComment(comment);
        return request;
    }
}
