/*
 * Integration test of TransportValidator. The validator is built by hand from the denying-rules
 * and tag validators and the DAOs in the Spring context, with null for the collaborators it does
 * not wire. Only landscapes are written to the database. Transports, items and tracked objects are
 * built in memory and handed straight to validateTransport. Each case checks both the result's
 * transport-level error list and the errors the validator writes into each item's additional data.
 */
package com.garravan.irt.devops;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TagValidator;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;
import com.garravan.irt.devops.transport.validation.TransportValidator;

import java.util.ArrayList;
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
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The rules by which a transport is refused at approval: outdated source objects, objects the
 * landscape's denying rules deny, and object types the landscape cannot transport. The transport
 * configuration, CPI runtime and Git pipeline checks are not reached for these object types and
 * are left out.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, DenyingRulesValidator.class, DenyingRulesFilteringService.class,
        ExclusionRulesFilteringService.class, TagValidator.class, TrackedObjectModelInitializationService.class,
        TicketTrackedObjectsSearchService.class, TrackedObjectSearchService.class, LandscapeSearchService.class, LandscapeModelInitializationService.class, UserSearchService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class TransportValidatorTest {

    // A random organization per test instance, so the landscapes inserted here are separate from
    // any other rows.
    private final String organizationId = UUID.randomUUID().toString();

    @Autowired
    private DenyingRulesValidator denyingRulesValidator;
    @Autowired
    private TagValidator tagValidator;
    @Autowired
    private TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectSearchService trackedObjectSearchService;
    @Autowired
    private NamingConventionRulesDao namingConventionRulesDao;
    @Autowired
    private TagDao tagDao;
    @Autowired
    private LandscapeDao landscapeDao;

    // Three cases run in sequence: a type that cannot be transported in an API Management
    // landscape, an outdated item that the denying rules deny, and a registry type that makes the
    // validator throw.
    @Test
    void refusesOutdatedDeniedAndNotTransportableObjectsAndUnsupportedRegistries() {
        // The validator is not a bean in this context, so it is constructed here. The null
        // positions are collaborators these cases do not need.
        TransportValidator validator = new TransportValidator(
            null, denyingRulesValidator, trackedObjectNameMappingDao, agentDao, trackedObjectSearchService,
            null, null, null, namingConventionRulesDao, tagDao, tagValidator
        );

        // An API Management landscape transports only API proxies and key value maps.
        TransportItem valueMapping = sourceItem("Orders", TrackedObjectType.VALUE_MAPPING, null);
        // A leftover error is planted first to show that validation replaces an item's earlier
        // errors rather than appending to them; afterwards only the new message remains.
        valueMapping.getDeserializedAdditionalData().getValidationErrors().add("from an earlier validation");
        TransportValidationResult notTransportable = validator.validateTransport(transport(landscape(null), RegistryType.API_MANAGEMENT, valueMapping));
        assertThat(notTransportable.isValid()).isFalse();
        // On the result, each item error is prefixed with the object's name and a colon, while the
        // item itself keeps the bare message.
        assertThat(notTransportable.getValidationErrors()).containsExactly("Orders: The object type cannot be transported in this landscape");
        assertThat(valueMapping.getDeserializedAdditionalData().getValidationErrors())
            .containsExactly("The object type cannot be transported in this landscape");

        // Only objects tagged DEV may leave this landscape, and only latest versions may be sent.
        TransportItem outdated = sourceItem("Legacy", TrackedObjectType.VALUE_MAPPING, UUID.randomUUID().toString());
        // A non-null nextVersionId marks the object as not the latest version. The landscape's
        // rules allow only objects tagged DEV, and this object has no tags, so it is both outdated
        // and denied.
        TransportValidationResult denied = validator.validateTransport(transport(
            landscape("{\"transportDenyingRules\":{\"allowIfMatchesCriteria\":{\"objectTags\":[\"DEV\"]}}}"), RegistryType.API_MANAGEMENT, outdated));
        assertThat(denied.isValid()).isFalse();
        // The transport-wide outdated message comes before the item's name-prefixed denial. On the
        // item, "Not latest version" comes before the denial message.
        assertThat(denied.getValidationErrors()).containsExactly(
            "Transport has not latest source objects", "Legacy: Transport of the object is denied by the landscape's denying rules");
        assertThat(outdated.getDeserializedAdditionalData().getValidationErrors())
            .containsExactly("Not latest version", "Transport of the object is denied by the landscape's denying rules");

        // For a REPOSITORY registry type the validator throws instead of returning an invalid
        // result. valueMapping is reused here, which is harmless because the call never returns a
        // result.
        assertThatThrownBy(() -> validator.validateTransport(transport(landscape(null), RegistryType.REPOSITORY, valueMapping)))
            .isInstanceOf(ApplicationException.class)
            .hasMessageContaining("has REPOSITORY registry type");
    }

    // Inserts a new API Management landscape on every call, so each case gets its own landscape.
    // additionalData may be null, in which case no denying rules are set.
    private Landscape landscape(String additionalData) {
        Landscape landscape = Landscape.builder().name("APIM DEV-PRD").platform(Platform.API_MANAGEMENT)
            .organizationId(organizationId).additionalData(additionalData).build();
        landscapeDao.insert(landscape, false);
        return landscape;
    }

    // Builds an unsaved transport holding both the landscape object and its id. The fixed
    // technical id is fine because the transport is never inserted.
    private Transport transport(Landscape landscape, RegistryType registryType, TransportItem... items) {
        Transport transport = new Transport();
        transport.setTechnicalTransportId("TR-1");
        transport.setOrganizationId(organizationId);
        transport.setLandscape(landscape);
        transport.setLandscapeId(landscape.getId());
        transport.getDeserializedAdditionalData().setRegistryType(registryType);
        // The items are copied into an ArrayList, giving a mutable list instead of the fixed-size
        // list that List.of returns.
        transport.setTransportItems(new ArrayList<>(List.of(items)));
        return transport;
    }

    // Builds a source item whose tracked object is attached directly and never inserted. A null
    // nextVersionId means the object is the latest version; any value marks it as outdated.
    private TransportItem sourceItem(String name, TrackedObjectType type, String nextVersionId) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setId(UUID.randomUUID().toString());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setOrganizationId(organizationId);
        trackedObject.setName(name);
        trackedObject.setObjectType(type);
        trackedObject.setNextVersionId(nextVersionId);
        TransportItem item = new TransportItem();
        item.setId(UUID.randomUUID().toString());
        item.setSourceTransportItem(true);
        item.setTrackedObjectId(trackedObject.getId());
        item.setTrackedObjectType(type);
        item.setTrackedObject(trackedObject);
        return item;
    }
}
