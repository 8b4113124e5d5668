/*
 * Keeps an organization's license in the local store in step with a remote license server, and
 * answers license queries from that store. Reads build an IrtLicense from its stored row and
 * per-object items, join the items to the organization's agents and latest tracked objects, and
 * then compute usage counts. Server calls are HTTP requests to paths built from the configured
 * scheme, host and port, each with a license-id header. A 200 reply leads to storing the returned
 * license data. Any other reply becomes a LicenseException, and a failed or unreadable exchange
 * becomes a LicenseServerConnectionException that carries an UploadLicenseRequestDto and
 * instructions for exchanging the request by hand. Syncing first runs a one-time IFlow hash
 * migration per license, and publishes LicenseCreatedEvent when a license is stored for the first
 * time.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.license.RequestObjectLicenseDto;
import com.garravan.irt.common.dto.license.SignObjectLicenseRequest;
import com.garravan.irt.common.dto.license.UploadLicenseRequestDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseServerConnectionException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.event.LicenseCreatedEvent;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseActualData;
import com.garravan.irt.common.model.license.IrtLicenseItem;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring service whose fields are all final and set once in the constructor, so calls share no
 * mutable state apart from the injected collaborators.
 */
@Slf4j
@Service
public class LicensePersistenceService {

    /**
     * Scheme, host and port of the license server; they are used both to build every request URI
     * and to show a readable server URL in connection error messages.
     */
    private final String licenseServerScheme;
    private final String licenseServerHost;
    private final int licenseServerPort;

    private final TicketDao ticketDao;
    private final ConsumerDao consumerDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    /**
     * Holds the license row, its additional data and its items; the methods below use it for
     * reads, inserts, updates and bulk deletes of items.
     */
    private final IrtLicenseDao irtLicenseDao;
    /**
     * Used only by the IFlow hash migration, to load IFLOW integration objects together with their
     * object data.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * JSON mapper that serializes request bodies and parses both product-license and error
     * responses.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Each server call asks the factory for a fresh client through createHttpClient rather than
     * keeping one in a field.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * Used only to publish LicenseCreatedEvent when syncing stores a license for an organization
     * that had none.
     */
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Takes server settings from the irt.license-server.* properties and picks named beans for the
     * JSON mapper and the HTTP client factory.
     */
    public LicensePersistenceService(@Value("${irt.license-server.scheme}") String licenseServerScheme,
                                     @Value("${irt.license-server.host}") String licenseServerHost,
                                     @Value("${irt.license-server.port}") int licenseServerPort,
                                     TicketDao ticketDao,
                                     ConsumerDao consumerDao,
                                     @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
                                     TrackedObjectDao trackedObjectDao, AgentDao agentDao,
                                     IrtLicenseDao irtLicenseDao,
                                     IntegrationObjectSearchService integrationObjectSearchService,
                                     @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                     ApplicationEventPublisher eventPublisher
    ) {
        this.licenseServerScheme = licenseServerScheme;
        this.licenseServerHost = licenseServerHost;
        this.licenseServerPort = licenseServerPort;
        this.ticketDao = ticketDao;
        this.consumerDao = consumerDao;
        this.jsonMapper = jsonMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
        this.irtLicenseDao = irtLicenseDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.httpClientsFactory = httpClientsFactory;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns the full license view: items enriched from tracked objects plus freshly computed
     * actual data. When no license exists it returns null, or throws if throwExceptionIfNotFound
     * is set. The batchMode flag is passed through to every DAO call.
     */
    public IrtLicense getIrtLicenseByOrganizationId(String organizationId, boolean throwExceptionIfNotFound, boolean batchMode) {
        log.debug("#getIrtLicenseByOrganizationId: organizationId={}, throwExceptionIfNotFound={}, batchMode={}", organizationId, throwExceptionIfNotFound, batchMode);
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        // The throwing check must come before the null return, or a missing license would be
        // silently returned as null even when the caller asked for an exception.
        if (throwExceptionIfNotFound && irtLicense == null) {
            throw new LicenseException("Cannot find License for current Organization");
        }
        if (irtLicense == null) {
            return null;
        }

        // Agents are keyed by system id because license items refer to systems, while tracked
        // objects are searched by agent id.
        List<Agent> agents = getAllAgentsOfOrganization(organizationId, batchMode);
        Map<String, Agent> systemIdToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getSystemId);

        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);
        irtLicenseItemSearchCriteria.setLicenseId(irtLicense.getId());
        List<IrtLicenseItem> allIrtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);
        // Default name: until a tracked object matches, an item shows its hash as its name. The
        // default stays for items whose system has no agent or whose hash has no latest tracked
        // object.
        for (IrtLicenseItem irtLicenseItem : allIrtLicenseItems) {
            irtLicenseItem.setObjectName(irtLicenseItem.getObjectHash());
        }
        // Groups the items by system id so that tracked objects can be fetched in one query per
        // system, not one per item.
        Map<String, List<IrtLicenseItem>> systemIdToIrtLicenseItemsMap = Utils.buildMultiValueMapFromList(
                allIrtLicenseItems, IrtLicenseItem::getSystemId, IrtLicenseItem::getSelf
        );

        for (Map.Entry<String, List<IrtLicenseItem>> entry : systemIdToIrtLicenseItemsMap.entrySet()) {
            String systemId = entry.getKey();
            // Items of systems without an agent in this organization keep their defaults: no
            // tracked object id, and the hash as name.
            if (!systemIdToAgentMap.containsKey(systemId)) {
                continue;
            }
            List<IrtLicenseItem> irtLicenseItemsForSystemId = entry.getValue();
            Map<String, IrtLicenseItem> hashToIrtLicenseItemMap = Utils.buildIdToObjectMap(
                    irtLicenseItemsForSystemId, IrtLicenseItem::getObjectHash
            );

            // Limits the search to this agent, to the item hashes of this system, and to the
            // latest version of each object.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(systemIdToAgentMap.get(systemId).getId());
            trackedObjectSearchCriteria.setHashes(new ArrayList<>(hashToIrtLicenseItemMap.keySet()));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                // The search filters on the map's keys, so each returned object's hash is expected
                // to find its item here.
                IrtLicenseItem irtLicenseItem = hashToIrtLicenseItemMap.get(trackedObject.getHash());
                irtLicenseItem.setTrackedObjectId(trackedObject.getId());
                irtLicenseItem.setObjectName(trackedObject.getName());
                irtLicenseItem.setDisplayedName(trackedObject.getDisplayedName());
                // An item counts as active exactly when its latest tracked object is not deleted.
                irtLicenseItem.setActive(!trackedObject.isDeleted());
                irtLicenseItem.setObjectType(trackedObject.getObjectType());
            }
        }

        // The counts use the enriched items and the agent list already loaded above, so those are
        // not read a second time.
        IrtLicenseActualData irtLicenseActualData = buildIrtLicenseActualData(allIrtLicenseItems, agents, organizationId, batchMode);

        irtLicense.setIrtLicenseItems(allIrtLicenseItems);
        irtLicense.setActualData(irtLicenseActualData);
        return irtLicense;
    }

    /**
     * Computes the usage numbers reported to the license server. Agent and ticket counts come from
     * DAO count queries; the other counts are computed here from the given agents, the
     * organization's consumers and the license items.
     */
    private IrtLicenseActualData buildIrtLicenseActualData(
            List<IrtLicenseItem> allIrtLicenseItems, List<Agent> agents,
            String organizationId, boolean batchMode
    ) {
        IrtLicenseActualData irtLicenseActualData = new IrtLicenseActualData();

        irtLicenseActualData.setAgentsCount(agentDao.getCountOfLicensedAgentsByOrganizationId(organizationId, batchMode));
        irtLicenseActualData.setDevelopmentTicketsCount(ticketDao.getCountOfTicketsByTypeOrganizationId(TicketType.DEVELOPMENT, organizationId, batchMode));
        irtLicenseActualData.setMigrationTicketsCount(ticketDao.getCountOfTicketsByTypeOrganizationId(TicketType.MIGRATION, organizationId, batchMode));

        int systemsWithGitIntegrationCount = 0;
        // Counts agents whose additional data has Git integration enabled; agents passed in from
        // all platforms are included.
        for (Agent agent : agents) {
            if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
                systemsWithGitIntegrationCount++;
            }
        }
        irtLicenseActualData.setSystemsWithGitIntegrationCount(systemsWithGitIntegrationCount);

        // A system counts for monitoring when it has at least one consumer. Agent ids are
        // collected into a set, so consumers on agents A, A and B give a count of 2.
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        List<Consumer> consumers = consumerDao.searchByCriteria(consumerSearchCriteria, batchMode);
        Set<String> agentIdsHavingConsumers = Utils.getValuesSet(consumers, Consumer::getAgentId);
        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        irtLicenseActualData.setSystemsForMonitoringCount(countOfAgentsHavingConsumers);

        int testingObjectsLicensesCount = 0;
        int devOpsObjectsLicensesCount = 0;
        int migrationObjectsLicensesCount = 0;
        // The three flags are checked separately, so one item can count in several categories; an
        // item with testing and DevOps set adds one to each of those two counts.
        for (IrtLicenseItem irtLicenseItem : allIrtLicenseItems) {
            ObjectLicense objectLicense = irtLicenseItem.getObjectLicense();
            if (objectLicense.isTesting()) {
                testingObjectsLicensesCount++;
            }
            if (objectLicense.isDevOps()) {
                devOpsObjectsLicensesCount++;
            }
            if (objectLicense.isMigration()) {
                migrationObjectsLicensesCount++;
            }
        }
        irtLicenseActualData.setTestingObjectsLicensesCount(testingObjectsLicensesCount);
        irtLicenseActualData.setDevOpsObjectsLicensesCount(devOpsObjectsLicensesCount);
        irtLicenseActualData.setMigrationObjectsLicensesCount(migrationObjectsLicensesCount);
        return irtLicenseActualData;
    }

    /**
     * With Propagation.NEVER, Spring throws if this is called inside an active transaction; the
     * call delegates with batchMode false.
     */
    @Transactional(propagation = Propagation.NEVER)
    public ProductLicense getProductLicense(String organizationId) {
        return getProductLicense(organizationId, false);
    }

    /**
     * Same NEVER rule as above; this variant delegates with batchMode false.
     */
    @Transactional(propagation = Propagation.NEVER)
    public IrtLicense getIrtLicense(String organizationId) {
        return getIrtLicense(organizationId, false);
    }

    /**
     * Returns only the stored license row and throws when it is missing. Unlike
     * getIrtLicenseByOrganizationId, it loads no items and computes no actual data.
     */
    public IrtLicense getIrtLicense(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        if (irtLicense == null) {
            throw new LicenseException("Cannot find License for current Organization");
        }
        return irtLicense;
    }

    /**
     * Reads the license row and returns its product license; throws LicenseException when the
     * organization has none.
     */
    public ProductLicense getProductLicense(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        if (irtLicense == null) {
            throw new LicenseException("Cannot find License for current Organization");
        }
        return irtLicense.getProductLicense();
    }

    /**
     * Looks up items by the agent's system id and the given hashes and returns their object
     * licenses. Hashes with no stored item add nothing, so the result can be shorter than the
     * input.
     */
    public List<ObjectLicense> getObjectLicenses(Agent agent, List<String> hashes, String organizationId, boolean batchMode) {
        log.debug("#getObjectLicenses(Agent agent, List<String> hashes, String organizationId, boolean batchMode): {}, {}, {}, {}", agent, hashes, organizationId, batchMode);
        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);
        irtLicenseItemSearchCriteria.setAgentSystemId(agent.getSystemId());
        irtLicenseItemSearchCriteria.setHashes(hashes);
        List<IrtLicenseItem> irtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);
        List<ObjectLicense> objectLicenses = Utils.getValuesList(irtLicenseItems, IrtLicenseItem::getObjectLicense);
        return objectLicenses;
    }

    /**
     * A system id and hash pair should match at most one item. More than one match throws
     * LicenseException, and no match returns null.
     */
    public ObjectLicense getObjectLicense(String systemId, String hash, String organizationId, boolean batchMode) {
        log.debug("#getObjectLicense(String systemId, String hash, String organizationId, boolean batchMode): {}, {}, {}, {}", systemId, hash, organizationId, batchMode);
        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);
        irtLicenseItemSearchCriteria.setAgentSystemId(systemId);
        irtLicenseItemSearchCriteria.setHashes(Collections.singletonList(hash));
        List<IrtLicenseItem> irtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);
        // CollectionUtils.size treats a null list as size 0, so a null DAO result falls through to
        // the empty check and returns null.
        if (CollectionUtils.size(irtLicenseItems) > 1) {
            throw new LicenseException(String.format("There should be only one object with systemId %s and hash %s but %d objects were found", systemId, hash, CollectionUtils.size(irtLicenseItems)));
        }
        if (CollectionUtils.isEmpty(irtLicenseItems)) {
            return null;
        }
        return irtLicenseItems.get(0).getObjectLicense();
    }

    /**
     * Sends the requested object licenses to the server for signing. On a 200 reply it re-syncs
     * the whole license, so the stored items are rebuilt from the server's answer. The license
     * must already exist, because getIrtLicenseByOrganizationId is called with
     * throwExceptionIfNotFound set.
     */
    @Transactional
    public void requestObjectLicenses(List<RequestObjectLicenseDto> requestObjectLicenseDtoList, String organizationId) {
        boolean batchMode = true;
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, true, true);
        List<SignObjectLicenseRequest> objectLicenseRequests = new ArrayList<>();
        List<String> validationErrors = new ArrayList<>();
        for (RequestObjectLicenseDto requestObjectLicenseDto : requestObjectLicenseDtoList) {
            // An entry with none of the three options set is an error. All such entries are
            // collected so that the user sees every problem at once.
            if (!requestObjectLicenseDto.isTesting() && !requestObjectLicenseDto.isDevOps() && !requestObjectLicenseDto.isMigration()) {
                validationErrors.add(
                        String.format(
                                "At least one option must be chosen for object %s (%s). Otherwise, remove it from the request.",
                                requestObjectLicenseDto.getObjectName(),
                                requestObjectLicenseDto.getSystemId()
                        )
                );
            } else {
                // Only the SHA-256 hex of the object name is sent, together with the system id,
                // the type name and the three option flags.
                objectLicenseRequests.add(SignObjectLicenseRequest.create(
                                requestObjectLicenseDto.getSystemId(),
                                DigestUtils.sha256Hex(requestObjectLicenseDto.getObjectName()),
                                requestObjectLicenseDto.getObjectType().name(),
                                requestObjectLicenseDto.isTesting(),
                                requestObjectLicenseDto.isDevOps(),
                                requestObjectLicenseDto.isMigration()
                        )
                );
            }
        }
        // Any invalid entry rejects the whole request before the server is contacted, so nothing
        // is sent for the valid entries either.
        if (!validationErrors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(validationErrors, "\n"));
        }

        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                    .scheme(licenseServerScheme)
                    .host(licenseServerHost)
                    .port(licenseServerPort)
                    .path("/irt-lic/license/objects")
                    .build()
                    .encode()
                    .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            // The server identifies the license by this header, not by anything in the JSON body.
            request.setHeader("license-id", irtLicense.getId());
            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(objectLicenseRequests), ContentType.APPLICATION_JSON));
            client.execute(request, new HttpClientResponseHandler<Object>() {
                @Override
                public Object handleResponse(ClassicHttpResponse response) throws IOException {
                    ErrorResponse errorResponse;
                    switch (response.getCode()) {
                        // The body of the 200 reply is only logged. The stored license is then
                        // rebuilt by syncLicense with a null id, which resolves to the stored
                        // license id and runs in batch mode.
                        case 200: {
                            String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                            log.debug("Sign license response: {}", responseBody);
                            syncLicense(null, organizationId, true);
                            return null;
                        }
                        default: {
                            // Non-200 replies are expected to carry a JSON body with a message. If
                            // the body cannot be read or parsed, the user gets a connection
                            // exception whose DTO includes the object requests, so the same
                            // request can be handed over manually.
                            try {
                                String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                                errorResponse = jsonMapper.readValue(responseBody, ErrorResponse.class);
                            } catch (Exception ex) {
                                UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(
                                        irtLicense.getId(),
                                        irtLicense.getActualData(),
                                        objectLicenseRequests,
                                        irtLicense.getDeserializedAdditionalData().getLicenseModelVersion()
                                );
                                throw new LicenseServerConnectionException(
                                        buildErrorMessageForLicenseServerConnectionException("Cannot parse error response", ex),
                                        ex,
                                        uploadLicenseRequestDto
                                );
                            }
                            // A parsed error reply becomes a LicenseException that carries the
                            // server's own message.
                            throw new LicenseException(errorResponse.getMessage());
                        }
                    }
                }
            });
        } catch (LicenseException ex) {
            throw ex;
        } catch (Exception ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(
                    irtLicense.getId(),
                    irtLicense.getActualData(),
                    objectLicenseRequests,
                    irtLicense.getDeserializedAdditionalData().getLicenseModelVersion()
            );
            throw new LicenseServerConnectionException(
                    buildErrorMessageForLicenseServerConnectionException("Connection to the License Server is failed", ex),
                    ex,
                    uploadLicenseRequestDto
            );
        }
    }

    /**
     * Convenience overload that does not upload actual data after the server answers.
     */
    @Transactional
    public void syncLicense(String licenseId, String organizationId, boolean batchMode) {
        syncLicense(licenseId, organizationId, false, batchMode);
    }

    /**
     * Resolves the license id, migrates IFlow hashes if needed, sends the current actual data and
     * stores the product license from the reply. It can then upload recomputed actual data, and it
     * announces a newly installed license.
     */
    @Transactional
    public void syncLicense(String licenseId, String organizationId, boolean needToSendActualDataAfterReceivingResponseFromLicenseServer, boolean batchMode) {
        log.debug("#syncLicense: licenseId=..., organizationId={}, needToSendActualDataAfterReceivingResponseFromLicenseServer={}, batchMode={}", organizationId, needToSendActualDataAfterReceivingResponseFromLicenseServer, batchMode);
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, batchMode);
        // With no id given, the stored license supplies it, so a first install must pass an id
        // explicitly.
        if (licenseId == null) {
            if (irtLicense == null) {
                throw new LicenseException("Couldn't find license for current organization, provide license id to synchronize it");
            }
            licenseId = irtLicense.getId();
        } else {
            // A given id that differs from the stored license is rejected. A matching id re-syncs
            // the stored license, and any id is accepted when none is stored yet.
            if (irtLicense != null && !irtLicense.getId().equals(licenseId)) {
                throw new IllegalArgumentException("License is already configured for current organization");
            }
        }

        // Runs before the sync request, so that the items stored from the sync reply come after
        // any hash-change request to the server.
        migrateIFlowObjectHashesIfNecessary(irtLicense, organizationId, batchMode);

        // A first install has no stored usage, so empty actual data is sent; otherwise the counts
        // computed when the license was loaded are used.
        IrtLicenseActualData irtLicenseActualData = (irtLicense != null) ? irtLicense.getActualData() : new IrtLicenseActualData();
        initIrtLicenseItemShortDataList(irtLicenseActualData, irtLicense);
        syncLicense(irtLicense, licenseId, irtLicenseActualData, organizationId, batchMode);

        // The stored item list is cleared and refilled in place while the reply is stored, so
        // these counts reflect the object licenses just received. The flag is only acted on when a
        // license already existed, because a first install has no previous data to report.
        if (irtLicense != null && needToSendActualDataAfterReceivingResponseFromLicenseServer) {
            List<Agent> agents = getAllAgentsOfOrganization(organizationId, batchMode);
            uploadIrtLicenseActualData(licenseId, buildIrtLicenseActualData(irtLicense.getIrtLicenseItems(), agents, organizationId, batchMode), irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        }

        if (irtLicense == null) { // it was for the first time when the license was installed
            eventPublisher.publishEvent(new LicenseCreatedEvent());
        }
    }

    /**
     * Posts the actual data to the license endpoint with the latest model version in a header. A
     * 200 reply is parsed as a ProductLicense and stored, creating the license when irtLicense is
     * null.
     */
    private void syncLicense(
            IrtLicense irtLicense,
            String licenseId,
            IrtLicenseActualData irtLicenseActualData,
            String organizationId,
            boolean batchMode
    ) {
        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                    .scheme(licenseServerScheme)
                    .host(licenseServerHost)
                    .port(licenseServerPort)
                    .path("/irt-lic/license")
                    .build()
                    .encode()
                    .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", licenseId);
            request.setHeader("license-model-version", LicenseModelVersion.getLatestVersion().getVersion());
            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(irtLicenseActualData), ContentType.APPLICATION_JSON));
            client.execute(request, new HttpClientResponseHandler<Object>() {
                @Override
                public Object handleResponse(ClassicHttpResponse response) throws IOException {
                    if (response.getCode() == 200) {
                        String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                        ProductLicense productLicense = jsonMapper.readValue(responseBody, ProductLicense.class);
                        createOrUpdateProductLicense(irtLicense, productLicense, organizationId, batchMode);
                    } else {
                        // The model version given to the error DTO is the stored license's own
                        // version, or the latest version when no license is stored yet.
                        handleLicenseErrorResponse(
                                response,
                                licenseId,
                                irtLicenseActualData,
                                (irtLicense != null)
                                        ? irtLicense.getDeserializedAdditionalData().getLicenseModelVersion()
                                        : LicenseModelVersion.getLatestVersion()
                        );
                    }

                    return null;
                }
            });
        } catch (LicenseException ex) {
            throw ex;
        } catch (Throwable ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(
                    licenseId,
                    irtLicenseActualData,
                    null,
                    (irtLicense != null)
                            ? irtLicense.getDeserializedAdditionalData().getLicenseModelVersion()
                            : LicenseModelVersion.getLatestVersion()
            );
            throw new LicenseServerConnectionException(
                    buildErrorMessageForLicenseServerConnectionException("Connection to the License Server is failed", ex),
                    ex,
                    uploadLicenseRequestDto
            );
        }
    }

    /**
     * Uploads usage counts to the actual-data endpoint with PUT. The body of a 200 reply is
     * ignored, and any other status goes to the shared error handler.
     */
    private void uploadIrtLicenseActualData(
            String licenseId,
            IrtLicenseActualData irtLicenseActualData,
            LicenseModelVersion licenseModelVersion
    ) {
        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                    .scheme(licenseServerScheme)
                    .host(licenseServerHost)
                    .port(licenseServerPort)
                    .path("/irt-lic/license/actual-data")
                    .build()
                    .encode()
                    .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPut request = new HttpPut(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", licenseId);
            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(irtLicenseActualData), ContentType.APPLICATION_JSON));
            client.execute(request, new HttpClientResponseHandler<Object>() {
                @Override
                public Object handleResponse(ClassicHttpResponse response) throws IOException {
                    if (response.getCode() != 200) {
                        handleLicenseErrorResponse(
                                response,
                                licenseId,
                                irtLicenseActualData,
                                licenseModelVersion
                        );
                    }

                    return null;
                }
            });
        } catch (LicenseException ex) {
            // Rethrows the handler's LicenseException as is; every other failure is wrapped with a
            // manual-exchange DTO built from the same arguments.
            throw ex;
        } catch (Throwable ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(
                    licenseId,
                    irtLicenseActualData,
                    null,
                    licenseModelVersion
            );
            throw new LicenseServerConnectionException(
                    buildErrorMessageForLicenseServerConnectionException("Connection to the License Server is failed", ex),
                    ex,
                    uploadLicenseRequestDto
            );
        }
    }

    /**
     * Turns a non-200 reply into an exception on every path: a LicenseException with the server
     * message when the body parses, or else a connection exception carrying a manual-exchange DTO.
     */
    private void handleLicenseErrorResponse(
            ClassicHttpResponse response,
            String licenseId,
            IrtLicenseActualData irtLicenseActualData,
            LicenseModelVersion licenseModelVersion
    ) {
        ErrorResponse errorResponse;
        try {
            String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            errorResponse = jsonMapper.readValue(responseBody, ErrorResponse.class);
        } catch (Exception ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(
                    licenseId,
                    irtLicenseActualData,
                    null,
                    licenseModelVersion
            );
            throw new LicenseServerConnectionException(
                    buildErrorMessageForLicenseServerConnectionException("Cannot parse error response", ex),
                    ex,
                    uploadLicenseRequestDto
            );
        }
        throw new LicenseException(errorResponse.getMessage());
    }

    /**
     * Stores a product license supplied directly rather than fetched from the server, with the
     * same license-id check as syncLicense. No IFlow migration runs here and no
     * LicenseCreatedEvent is published.
     */
    @Transactional
    public void saveProductLicenseByModel(ProductLicense productLicense, String organizationId) {
        boolean batchMode = true;
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, true);
        // Rejects a product license that belongs to a different license than the one already
        // stored for this organization.
        if (irtLicense != null && !irtLicense.getId().equals(productLicense.getLicenseId())) {
            throw new IllegalArgumentException("License is already configured for current organization");
        }

        createOrUpdateProductLicense(irtLicense, productLicense, organizationId, true);
    }

    /**
     * Stores signed object licenses supplied directly. Each one must belong to the stored license.
     * Existing items are matched by system id and hash and updated; the rest are inserted, but
     * only after the per-category limits of the product license pass.
     */
    @Transactional
    public void saveObjectLicenses(List<ObjectLicense> objectLicenses, String organizationId) {
        boolean batchMode = true;
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, true, true);
        // Every object license must carry the stored license id; a single mismatch rejects the
        // whole batch before anything is written.
        boolean allObjectLicensesBelongToCurrentProductLicense = objectLicenses.stream()
                .allMatch(objectLicense -> objectLicense.getLicenseId().equals(irtLicense.getId()));
        if (!allObjectLicensesBelongToCurrentProductLicense) {
            throw new IllegalArgumentException("Some of object licenses don't belong to currently installed license");
        }

        // Keys are the system id joined directly to the object hash: system "sys1" with hash
        // "ab12" gives "sys1ab12".
        Map<String, IrtLicenseItem> systemIdAndHashToExistentLicenseItemMap = Utils.buildMapFromList(irtLicense.getIrtLicenseItems(),
                licenseItem -> licenseItem.getSystemId() + licenseItem.getObjectHash(),
                IrtLicenseItem::getSelf
        );
        List<IrtLicenseItem> licenseItemsToInsert = new ArrayList<>();
        List<IrtLicenseItem> licenseItemsToUpdate = new ArrayList<>();
        objectLicenses.forEach(objectLicense -> {
            String key = objectLicense.getSystemId() + objectLicense.getObjectHash();
            // A matched item is changed in place inside the loaded license's item list, so the
            // validation below already sees its new flags.
            if (systemIdAndHashToExistentLicenseItemMap.containsKey(key)) {
                IrtLicenseItem existingItem = systemIdAndHashToExistentLicenseItemMap.get(key);
                existingItem.setObjectLicense(objectLicense);
                existingItem.serializeLicenseItemData();
                licenseItemsToUpdate.add(existingItem);
            } else {
                IrtLicenseItem irtLicenseItem = new IrtLicenseItem();
                irtLicenseItem.setOrganizationId(organizationId);
                irtLicenseItem.setLicenseId(objectLicense.getLicenseId());
                irtLicenseItem.setSystemId(objectLicense.getSystemId());
                irtLicenseItem.setObjectHash(objectLicense.getObjectHash());
                irtLicenseItem.setObjectLicense(objectLicense);
                irtLicenseItem.serializeLicenseItemData();
                licenseItemsToInsert.add(irtLicenseItem);
            }
        });

        // The check covers every existing item, with updated items carrying their new flags, plus
        // the new inserts. Example: 3 stored testing licenses, a limit of 4 and 2 new testing
        // inserts give 5, which throws before any write.
        List<ObjectLicense> objectLicensesToValidate = new ArrayList<>(irtLicense.getIrtLicenseItems().stream().map(IrtLicenseItem::getObjectLicense).toList());
        objectLicensesToValidate.addAll(licenseItemsToInsert.stream().map(IrtLicenseItem::getObjectLicense).toList());
        validateObjectLicenseRequests(irtLicense.getProductLicense(), objectLicensesToValidate);

        // Writes happen only after validation passes, so a limit violation leaves the stored items
        // untouched.
        licenseItemsToInsert.forEach(licenseItem -> irtLicenseDao.insertIrtLicenseItem(licenseItem, true));
        licenseItemsToUpdate.forEach(licenseItem -> irtLicenseDao.updateIrtLicenseItem(licenseItem, true));
    }

    /**
     * Asks the server to replace IFlow hashes once per license. It returns early when there is no
     * license, when the migration flag is already set, or when no candidate items or hash pairs
     * are found.
     */
    private void migrateIFlowObjectHashesIfNecessary(IrtLicense irtLicense, String organizationId, boolean batchMode) {
        if (irtLicense == null) {
            return;
        }
        if (irtLicense.getDeserializedAdditionalData().isIflowHashesMigrationCompletedOrNotNeeded()) {
            return;
        }

        // Candidates are items of Platform.CPI systems that matched no tracked object when the
        // license was loaded, grouped by agent id.
        Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems = buildAgentIdToIrtLicenseItemsMap(irtLicense, organizationId, batchMode);
        if (MapUtils.isEmpty(agentIdToIrtLicenseItems)) {
            return;
        }

        // An empty map means no stored hash matched a current IFlow, so no request is sent and the
        // flag stays unset; the next sync checks again.
        Map<String, String> systemIdAndOldHashToNewHash = buildSystemIdAndOldHashToNewHashMap(agentIdToIrtLicenseItems, organizationId, batchMode);
        if (MapUtils.isEmpty(systemIdAndOldHashToNewHash)) {
            return;
        }

        changeHashesForIFlows(irtLicense, systemIdAndOldHashToNewHash, batchMode);
    }

    /**
     * Builds agent id to candidate items, looking only at agents of Platform.CPI whose system id
     * appears on the items.
     */
    private Map<String, List<IrtLicenseItem>> buildAgentIdToIrtLicenseItemsMap(
            IrtLicense irtLicense, String organizationId, boolean batchMode
    ) {
        Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems = new HashMap<>();
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> cpiAgents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Map<String, Agent> systemIdToCpiAgent = Utils.buildIdToObjectMap(cpiAgents, Agent::getSystemId);
        for (IrtLicenseItem irtLicenseItem : irtLicense.getIrtLicenseItems()) {
            // A null tracked object id means the stored hash matched no latest tracked object for
            // that system.
            if (systemIdToCpiAgent.containsKey(irtLicenseItem.getSystemId()) && irtLicenseItem.getTrackedObjectId() == null) {
                Agent agent = systemIdToCpiAgent.get(irtLicenseItem.getSystemId());
                List<IrtLicenseItem> irtLicenseItems = agentIdToIrtLicenseItems.computeIfAbsent(agent.getId(), k -> new ArrayList<>());
                irtLicenseItems.add(irtLicenseItem);
            }
        }
        return agentIdToIrtLicenseItems;
    }

    /**
     * For each agent's IFLOW objects, recomputes the old hash as SHA-256 of the entity title. When
     * that hash matches a candidate item, the new hash is SHA-256 of the technical name from the
     * CPI object data.
     */
    private Map<String, String> buildSystemIdAndOldHashToNewHashMap(
            Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems, String organizationId, boolean batchMode
    ) {
        Map<String, String> systemIdAndOldHashToNewHash = new HashMap<>();
        for (Map.Entry<String, List<IrtLicenseItem>> entry : agentIdToIrtLicenseItems.entrySet()) {
            String agentId = entry.getKey();
            List<IrtLicenseItem> irtLicenseItems = entry.getValue();
            Map<String, IrtLicenseItem> oldHashToIrtLicenseItem = Utils.buildIdToObjectMap(irtLicenseItems, IrtLicenseItem::getObjectHash);

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setAgentId(agentId);
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            for (IntegrationObject integrationObject : integrationObjects) {
                String oldHash = DigestUtils.sha256Hex(integrationObject.getEntityTitle());
                if (oldHashToIrtLicenseItem.containsKey(oldHash)) {
                    IrtLicenseItem irtLicenseItem = oldHashToIrtLicenseItem.get(oldHash);
                    CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    String newHash = DigestUtils.sha256Hex(cpiIntegrationObjectData.getTechnicalName());
                    // Keys join the system id and the old hash directly, in the same form as in
                    // saveObjectLicenses, so the server can tell the same hash apart on different
                    // systems.
                    systemIdAndOldHashToNewHash.put(irtLicenseItem.getSystemId() + irtLicenseItem.getObjectHash(), newHash);
                }
            }
        }
        return systemIdAndOldHashToNewHash;
    }

    /**
     * Sends the old-to-new hash map with PUT. Only on a 200 reply is the migration flag set and
     * the additional data saved, which stops the migration from running again.
     */
    private void changeHashesForIFlows(IrtLicense irtLicense, Map<String, String> systemIdAndOldHashToNewHash, boolean batchMode) {
        try {
            URI changeHashesForIFlowsUri = UriComponentsBuilder.newInstance()
                    .scheme(licenseServerScheme)
                    .host(licenseServerHost)
                    .port(licenseServerPort)
                    .path("/irt-lic/license/change-hashes-for-iflows")
                    .build()
                    .encode()
                    .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPut request = new HttpPut(changeHashesForIFlowsUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", irtLicense.getId());
            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(systemIdAndOldHashToNewHash), ContentType.APPLICATION_JSON));
            client.execute(request, new HttpClientResponseHandler<Object>() {
                @Override
                public Object handleResponse(ClassicHttpResponse response) throws IOException {
                    if (response.getCode() == 200) {
                        irtLicense.getDeserializedAdditionalData().setIflowHashesMigrationCompletedOrNotNeeded(true);
                        irtLicense.serializeAdditionalData();
                        irtLicenseDao.updateAdditionalData(irtLicense, batchMode);
                    } else {
                        // A non-200 reply is only logged and the flag stays unset, so the next
                        // sync tries the migration again.
                        String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                        log.error("Can't change hashes for IFlows due to: {}", responseBody);
                    }
                    return null;
                }
            });
        } catch (Exception ex) {
            log.error("Can't change hashes for IFlows due to: ", ex);
        }
    }

    /**
     * Stores the server's product license. Object licenses are detached before the license data is
     * serialized, so they are not saved inside it, and they are put back at the end. A new license
     * gets only its row; an existing one also has its items replaced by the object licenses in the
     * reply.
     */
    private void createOrUpdateProductLicense(IrtLicense existentIrtLicense, ProductLicense productLicense, String organizationId, boolean batchMode) {
        List<ObjectLicense> objectLicenses = productLicense.getObjectLicenses();
        productLicense.setObjectLicenses(null);

        if (existentIrtLicense == null) {
            IrtLicense irtLicense = new IrtLicense();
            irtLicense.setId(productLicense.getLicenseId());
            irtLicense.setOrganizationId(organizationId);
            irtLicense.setProductLicense(productLicense);
            irtLicense.serializeLicenseData();
            irtLicense.getDeserializedAdditionalData().setIflowHashesMigrationCompletedOrNotNeeded(true); // to avoid migration for newly created license
            // A newly created license gets the latest model version together with the migration
            // flag.
            irtLicense.getDeserializedAdditionalData().setLicenseModelVersion(LicenseModelVersion.getLatestVersion());
            irtLicense.serializeAdditionalData();
            irtLicenseDao.insert(irtLicense, batchMode);
        } else {
            // The sync request always declares the latest model version, so after a successful
            // sync the stored license is marked with that version as well.
            existentIrtLicense.getDeserializedAdditionalData().setLicenseModelVersion(LicenseModelVersion.getLatestVersion());
            existentIrtLicense.serializeAdditionalData();
            irtLicenseDao.updateAdditionalData(existentIrtLicense, batchMode);

            existentIrtLicense.setProductLicense(productLicense);
            existentIrtLicense.serializeLicenseData();
            irtLicenseDao.updateLicenseData(existentIrtLicense, batchMode);

            // The reply is treated as the complete set: all stored items are deleted, and the
            // in-memory list is rebuilt so that callers holding this license see the new items.
            irtLicenseDao.deleteLicenseItemsByLicenseId(existentIrtLicense.getId(), batchMode);
            existentIrtLicense.getIrtLicenseItems().clear();
            for (ObjectLicense objectLicense : objectLicenses) {
                IrtLicenseItem irtLicenseItem = new IrtLicenseItem();
                irtLicenseItem.setOrganizationId(organizationId);
                irtLicenseItem.setLicenseId(existentIrtLicense.getId());
                irtLicenseItem.setSystemId(objectLicense.getSystemId());
                irtLicenseItem.setObjectHash(objectLicense.getObjectHash());
                irtLicenseItem.setObjectLicense(objectLicense);
                irtLicenseItem.serializeLicenseItemData();
                irtLicenseDao.insertIrtLicenseItem(irtLicenseItem, batchMode);

                existentIrtLicense.getIrtLicenseItems().add(irtLicenseItem);
            }
        }

        productLicense.setObjectLicenses(objectLicenses);
    }

    private String buildErrorMessageForLicenseServerConnectionException(String beginningOfMessage, Throwable ex) {
        StringBuilder licenseServerUrlBuilder = new StringBuilder();
        licenseServerUrlBuilder.append(licenseServerScheme);
        licenseServerUrlBuilder.append("://");
        licenseServerUrlBuilder.append(licenseServerHost);
        if (("https".equals(licenseServerScheme) && licenseServerPort != 443) || ("http".equals(licenseServerScheme) && licenseServerPort != 80)) {
            licenseServerUrlBuilder.append(":");
            licenseServerUrlBuilder.append(licenseServerPort);
        }
        String licenseServerUrl = licenseServerUrlBuilder.toString();

        // The exception message is HTML-escaped because it is embedded next to an HTML link in the
        // same text.
        String errorMessage = String.format(
                "%s: %s.\nPlease copy 'Request to the License Server' and paste it to the License Server: <a target=\"_blank\" href=\"%s/irt-lic/#/\">%s/irt-lic/#/</a>.\nThen copy/paste the response from the License Server to 'Response from the License Server' field and click 'Save'.\nIf license server is not available, raise the support ticket to support@vendor.example with the topic \"Object license request\" and attach the 'Request to the License Server' to email. \nOnce you get the response back, paste JSON with signed object licenses to 'Response from the License Server' field and click 'Save'.",
                beginningOfMessage, StringEscapeUtils.escapeHtml4(ex.getMessage()), licenseServerUrl, licenseServerUrl
        );
        return errorMessage;
    }

    /**
     * Shape of the server's JSON error body. Jackson needs the no-argument constructor and the
     * setters; only the message is read.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    private static class ErrorResponse {
        private int status;
        private String message;
    }

    /**
     * Loads every agent of the organization with no other filter.
     */
    private List<Agent> getAllAgentsOfOrganization(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * Adds one short record per item (system id, hash, type name or null, and active flag) to the
     * actual data sent on sync; it does nothing when there is no license or no items.
     */
    private void initIrtLicenseItemShortDataList(IrtLicenseActualData irtLicenseActualData, IrtLicense irtLicense) {
        if (irtLicense == null || CollectionUtils.isEmpty(irtLicense.getIrtLicenseItems())) {
            return;
        }

        for (IrtLicenseItem irtLicenseItem : irtLicense.getIrtLicenseItems()) {
            irtLicenseActualData.getIrtLicenseItemShortDataList().add(
                    new IrtLicenseActualData.IrtLicenseItemShortData(
                            irtLicenseItem.getSystemId(),
                            irtLicenseItem.getObjectHash(),
                            (irtLicenseItem.getObjectType() != null) ? irtLicenseItem.getObjectType().toString() : null,
                            irtLicenseItem.isActive()
                    )
            );
        }
    }

    /**
     * Counts each category on its own against the product license limits, so an object with two
     * flags uses up one slot in each. Every exceeded limit is reported together in one
     * ApplicationException.
     */
    private void validateObjectLicenseRequests(ProductLicense productLicense, List<ObjectLicense> objectLicenses) {
        int requestedNumberOfTestingLicenses = 0;
        int requestedNumberOfDevOpsLicenses = 0;
        int requestedNumberOfMigrationLicenses = 0;

        for (ObjectLicense objectLicense : objectLicenses) {
            if (objectLicense.isTesting()) {
                requestedNumberOfTestingLicenses++;
            }
            if (objectLicense.isDevOps()) {
                requestedNumberOfDevOpsLicenses++;
            }
            if (objectLicense.isMigration()) {
                requestedNumberOfMigrationLicenses++;
            }
        }

        List<String> validationErrors = new ArrayList<>();
        // The check is strictly greater than, so a count equal to the limit is allowed.
        if (requestedNumberOfTestingLicenses > productLicense.getMaxNumberOfTestingObjectLicenses()) {
            validationErrors.add(
                    String.format(
                            "New requested number of testing object licenses is %d, but only %d are allowed in the current license!",
                            requestedNumberOfTestingLicenses,
                            productLicense.getMaxNumberOfTestingObjectLicenses()
                    )
            );
        }
        if (requestedNumberOfDevOpsLicenses > productLicense.getMaxNumberOfDevOpsObjectLicenses()) {
            validationErrors.add(
                    String.format(
                            "New requested number of DevOps object licenses is %d, but only %d are allowed in the current license!",
                            requestedNumberOfDevOpsLicenses,
                            productLicense.getMaxNumberOfDevOpsObjectLicenses()
                    )
            );
        }
        if (requestedNumberOfMigrationLicenses > productLicense.getMaxNumberOfMigrationObjectLicenses()) {
            validationErrors.add(
                    String.format(
                            "New requested number of migration object licenses is %d, but only %d are allowed in the current license!",
                            requestedNumberOfMigrationLicenses,
                            productLicense.getMaxNumberOfMigrationObjectLicenses()
                    )
            );
        }

        if (CollectionUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(StringUtils.join(validationErrors, "\n"));
        }
    }
}
