/*
 * Integration tests for ticket stage changes and for what those changes do to the tickets'
 * transports, run against the database behind the data source. Each test runs in a Spring test
 * transaction, so its rows are rolled back when it ends. setUp builds both transition services by
 * hand from the wired DAOs and search services, passing null for the collaborators it does not
 * wire, and inserts the CPI landscape that every ticket and transport points to. The helpers write
 * tickets and transports straight through the DAOs, so a test can start from any status without
 * going through the service. Events published during a test are recorded, so webhook events can be
 * asserted.
 */
package com.garravan.irt.devops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;

import java.util.Date;
import java.util.List;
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

/**
 * Ticket stage changes and the transports they finish or cancel, against the local PostgreSQL.
 * Transport creation, object linking and the PI/CPI clients are not reached on these paths and are
 * left out.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, TicketSearchService.class, TicketModelInitializationService.class,
        TicketTrackedObjectsSearchService.class, TrackedObjectSearchService.class, TrackedObjectModelInitializationService.class,
        LandscapeSearchService.class, LandscapeModelInitializationService.class, TransportSearchService.class, TransportModelInitializationService.class, UserSearchService.class,
        TestingTemplateRunSearchService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@RecordApplicationEvents
@Transactional
class TicketStatusTransitionServiceTest {

    // A fresh random organization per test instance, and JUnit creates a new instance for each
    // test method, so every DAO lookup by organization id only sees rows that the current test
    // inserted.
    private final String organizationId = UUID.randomUUID().toString();

    @Autowired
    private TicketDao ticketDao;
    @Autowired
    private TransportDao transportDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private LandscapeDao landscapeDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TicketSearchService ticketSearchService;
    @Autowired
    private TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    @Autowired
    private TransportSearchService transportSearchService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    // Holds the events published during the current test only; it is available because the class
    // carries @RecordApplicationEvents.
    @Autowired
    private ApplicationEvents applicationEvents;

    // Built in setUp rather than autowired, because its constructor takes collaborators that the
    // test context does not contain.
    private TicketStatusTransitionService service;
    private String landscapeId;

    @BeforeEach
    void setUp() {
        // The transport transition service is built first because the ticket service takes it as a
        // constructor argument. Both get the same ApplicationEventPublisher, so events from either
        // service show up in applicationEvents.
        TransportStatusTransitionService transportStatusTransitionService = new TransportStatusTransitionService(
            agentDao, trackedObjectDao, transportDao, propertyDao, blobStoreEntryDao, transportSearchService,
            null, null, null, null, new ObjectMapper(), applicationEventPublisher
        );
        service = new TicketStatusTransitionService(
            ticketDao, transportDao, trackedObjectDao, ticketSearchService, null, transportSearchService,
            transportStatusTransitionService, ticketTrackedObjectsSearchService, null, null, null, null, applicationEventPublisher
        );
        // The test reads the id back from the object after insert, which relies on the DAO filling
        // the generated id into the landscape it is given.
        Landscape landscape = Landscape.builder().name("DEV-PRD").platform(Platform.CPI).organizationId(organizationId).build();
        landscapeDao.insert(landscape, false);
        landscapeId = landscape.getId();
    }

    // The first half moves an IN_TRANSPORT ticket whose only transport is IMPORTED; the second
    // half cancels an IN_DEVELOPMENT ticket that has a CREATED transport.
    @Test
    void completesATicketWhoseTransportsAreImportedAndCancelsTheTransportsOfACanceledTicket() {
        String done = insertTicket(TicketStatus.IN_TRANSPORT);
        String imported = insertTransport(done, TransportStatus.IMPORTED);

        // The returned ticket and the row read back on the next line are both checked, so the test
        // covers both the result and what was persisted.
        assertThat(service.moveTicketToNextStage(done, organizationId, "Dev").getStatus()).isEqualTo(TicketStatus.COMPLETED);
        assertThat(ticketDao.getByIdAndOrganizationId(done, organizationId, false).getStatus()).isEqualTo(TicketStatus.COMPLETED);
        // Completing the ticket deactivates its imported transport rather than deleting it, so the
        // row can still be read by id.
        assertThat(transportDao.getByIdAndOrganizationId(imported, organizationId).isActive()).isFalse();
        // This check comes before cancelTicket, so singleElement counts only the event from the
        // completion: exactly one TICKET_RESOLVED.
        assertThat(applicationEvents.stream(WebhookTicketEvent.class))
            .singleElement().extracting(WebhookTicketEvent::getWebhookEventType).isEqualTo(WebhookEventType.TICKET_RESOLVED);

        // A second ticket linked to its own transport, so cancelling it cannot touch the transport
        // completed above.
        String dropped = insertTicket(TicketStatus.IN_DEVELOPMENT);
        String created = insertTransport(dropped, TransportStatus.CREATED);
        service.cancelTicket(dropped, organizationId, "Dev", "dev@example.com");
        assertThat(ticketDao.getByIdAndOrganizationId(dropped, organizationId, false).getStatus()).isEqualTo(TicketStatus.CANCELED);
        assertThat(transportDao.getByIdAndOrganizationId(created, organizationId).getStatus()).isEqualTo(TransportStatus.CANCELED);
    }

    // Each refusal is checked by exception type and message. ApplicationException is expected for
    // rule violations and IllegalArgumentException for a ticket that is already COMPLETED.
    @Test
    void refusesStageChangesFromTheWrongStatusOrWithTransportsNotImported() {
        String inTransport = insertTicket(TicketStatus.IN_TRANSPORT);
        // A single linked transport still WAITING_FOR_APPROVAL is enough to block completion, and
        // the message names the blocking status.
        insertTransport(inTransport, TransportStatus.WAITING_FOR_APPROVAL);
        assertThatThrownBy(() -> service.moveTicketToNextStage(inTransport, organizationId, "Dev"))
            .isInstanceOf(ApplicationException.class)
            .hasMessageContaining("All relevant active Transports should be IMPORTED")
            .hasMessageContaining("is in WAITING_FOR_APPROVAL status");

        String inDevelopment = insertTicket(TicketStatus.IN_DEVELOPMENT);
        // moveTicketToNextStage rejects IN_DEVELOPMENT outright, and the exact message embeds the
        // current status.
        assertThatThrownBy(() -> service.moveTicketToNextStage(inDevelopment, organizationId, "Dev"))
            .isInstanceOf(ApplicationException.class).hasMessage("Current ticket status `IN_DEVELOPMENT` is not allowed in that method");
        // Moving to development is refused too, because it accepts only PREPARED tickets and this
        // one is IN_DEVELOPMENT.
        assertThatThrownBy(() -> service.moveTicketsToDevelopment(List.of(inDevelopment), organizationId, "Dev"))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("only for tickets having PREPARED status");

        // A COMPLETED ticket can neither move on nor be cancelled.
        String completed = insertTicket(TicketStatus.COMPLETED);
        assertThatThrownBy(() -> service.moveTicketToNextStage(completed, organizationId, "Dev"))
            .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("It's possible to switch to next stage only if");
        assertThatThrownBy(() -> service.cancelTicket(completed, organizationId, "Dev", "dev@example.com"))
            .isInstanceOf(IllegalArgumentException.class).hasMessageStartingWith("It's possible to cancel a ticket only if");

        // The refused move left the ticket in its original status, so a failed check persisted
        // nothing.
        assertThat(ticketDao.getByIdAndOrganizationId(inTransport, organizationId, false).getStatus()).isEqualTo(TicketStatus.IN_TRANSPORT);
    }

    // Inserts a ticket directly in the given status, targeting the landscape from setUp, and
    // returns the id that insert filled in.
    private String insertTicket(TicketStatus status) {
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(organizationId);
        // A random suffix keeps the technical id different for every ticket inserted in the same
        // test.
        ticket.setTechnicalTicketId("TK-" + UUID.randomUUID());
        ticket.setName("Orders interface");
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(status);
        ticket.setCreationDate(new Date());
        ticket.setCreatedBy("dev@example.com");
        ticket.setTargetLandscapeId(landscapeId);
        ticketDao.insert(ticket, false);
        return ticket.getId();
    }

    // Inserts an active transport in the given status on the setUp landscape and links it to the
    // ticket. The link is added only after insert, because it needs the transport id that insert
    // fills in.
    private String insertTransport(String ticketId, TransportStatus status) {
        Transport transport = new Transport();
        transport.setName("Orders");
        transport.setLandscapeId(landscapeId);
        transport.setCreationDate(new Date());
        transport.setCreatedBy("dev@example.com");
        transport.setStatus(status);
        transport.setTechnicalTransportId("TR-" + UUID.randomUUID());
        transport.setActive(true);
        transport.setOrganizationId(organizationId);
        transportDao.insert(transport);
        transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        return transport.getId();
    }
}
