/*
 * Produces the bytes of an Excel report that lists one agent's latest, non-deleted CPI runtime
 * artifacts, one row per artifact. The count of matching objects fixes how many pages of 500 are
 * read. For each page, the latest attached tickets, tags, iflow configuration and agent test-case
 * counts are loaded in bulk, and then each object is filled with its own lookups of parents,
 * children and endpoint links. A failure while filling one row is written into that row instead of
 * aborting the report. When the documentation license check fails, output stops after ten rows
 * plus a row carrying the license error message.
 */
package com.garravan.irt.service.report.cpitenant;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiEndpointService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CpiTenantReportService {

    private final TicketDao ticketDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowParameterResolverService iflowParameterResolverService;
    private final CpiEndpointService cpiEndpointService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final LicenseService licenseService;

    /**
     * Page size used both as the skip step and as the divisor of the page count, so every page
     * offset lines up with the computed number of pages.
     */
    private static final int COUNT_ON_PAGE = 500;
    public byte[] generateCpiTenantReport(
            String agentId,
            String organizationId
    ) {
        log.debug("#generateCpiTenantReport: agentId = {}, organizationId = {}", agentId, organizationId);

        // Passed as false to the ticket-link lookup and to tag initialization.
        boolean batchMode = false;

        // Validated once before any rows are built; the result is only consulted after each row is
        // written, to cut the report short.
        LicenseValidationResult licenseValidationResult = licenseService.validateDocumentationLicenseEndDate(organizationId, false, false);

        CpiTenantReportExcelWriter cpiTenantReportExcelWriter = new CpiTenantReportExcelWriter();

        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = new TrackedObjectPagePaginationSearchCriteria(organizationId);
        trackedObjectPagePaginationSearchCriteria.setAgentIds(Collections.singletonList(agentId));
        trackedObjectPagePaginationSearchCriteria.setTrackedObjectTypes(new ArrayList<>(TrackedObjectType.getCpiRuntimeArtifactTypes()));
        // Only the latest version of each object is counted and listed, and deleted objects are
        // left out.
        trackedObjectPagePaginationSearchCriteria.setIsLastObjects(true);
        trackedObjectPagePaginationSearchCriteria.setIsDeleted(false);
        trackedObjectPagePaginationSearchCriteria.setCountOfObjectsOnPage(COUNT_ON_PAGE);

        TrackedObjectFilter trackedObjectFilter = new TrackedObjectFilter(organizationId);
        // Rows are ordered by package name, then by object name, through entries added to the
        // filter's sort list.
        List<SortEntity> sortEntities = trackedObjectFilter.getSortEntities();
        sortEntities.add(new SortEntity("SWC_NAME", SortEntity.SortDirection.ASC));
        sortEntities.add(new SortEntity("NAME", SortEntity.SortDirection.ASC));

        trackedObjectPagePaginationSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);

        // The total is read once, before paging, and decides how many pages are fetched.
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, false);
        // Ceiling division: 1001 objects give (1001 + 499) / 500 = 3 pages, while zero objects
        // give no iterations and no overview rows are written.
        int countOfIterations = (totalCountOfTrackedObjects + COUNT_ON_PAGE - 1) / COUNT_ON_PAGE;
        int addedRowsCount = 0;
        for (int ind = 0; ind < countOfIterations; ind++) {
            // The offset grows by a full page each pass, e.g. the third pass (ind = 2) skips 1000
            // objects.
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * COUNT_ON_PAGE);

            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, false);

            List<String> trackedObjectIds = Utils.getValuesList(trackedObjects, AbstractEntity::getId);

            // Contains only objects that have at least one attached ticket link; other objects
            // stay absent and get no last-ticket text.
            Map<String, String> trackedObjectIdToLatestTicketId = buildTrackedObjectIdToLatestTicketIdMap(trackedObjectIds, batchMode);

            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            // Ticket ids come from the map values, so one search loads every ticket referenced on
            // this page.
            ticketSearchCriteria.setTicketIds(new ArrayList<>(trackedObjectIdToLatestTicketId.values()));
            List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria);
            Map<String, Ticket> ticketIdToTicketMap = Utils.buildIdToObjectMap(tickets, AbstractEntity::getId);

            // Configuration and test-case counts are loaded only for iflows; other artifact
            // types never read them. Tags are loaded for every object on the page.
            List<TrackedObject> iflows = trackedObjects.stream().filter(trackedObject -> TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())).toList();

            // Loaded for the whole page before the row loop, which later reads each iflow's
            // external configuration list and each object's tags.
            trackedObjectsUtilsService.initCpiIflowConfiguration(iflows, agentId, organizationId, false);
            trackedObjectModelInitializationService.initTags(trackedObjects, organizationId, batchMode);
            // Test-case counts are fetched by the iflows' group ids and keyed by group id for
            // lookup inside the loop.
            List<IntegrationObject> integrationObjects = integrationObjectDao.selectHcpObjectsByTrackedObjectGroupIds(Utils.getValuesList(iflows, TrackedObject::getGroupId));
            Map<String, Integer> trackedObjectGroupIdToAgentTestCases = Utils.buildMapFromList(
                    integrationObjects,
                    IntegrationObject::getTrackedObjectGroupId,
                    IntegrationObject::getAgentTestCasesCount
            );

            for (TrackedObject trackedObject : trackedObjects) {
                // Created outside the try so that, on failure, the fields already set plus the
                // error message still end up in the written row.
                CpiTenantReportItem item = new CpiTenantReportItem();
                try {
                    item.setPackageName(trackedObject.getSwcName());
                    item.setTechnicalName(trackedObject.getName());
                    item.setDisplayedName(trackedObject.getDisplayedName());
                    item.setObjectType(trackedObject.getObjectType().getTitle());
                    item.setDescription(trackedObject.getDeserializedAdditionalData().getArtifactDescription());
                    item.setChangedBy(trackedObject.getChangeBy());
                    item.setChangedAt(trackedObject.getLastChangeDate());
                    item.setRuntimeStatus(trackedObject.getDeserializedAdditionalData().getRuntimeStatus());
                    // A ticket id is present only when an attached link exists; the ticket itself
                    // is then taken from the batch loaded for this page.
                    String latestTicketId = trackedObjectIdToLatestTicketId.get(trackedObject.getId());
                    if (latestTicketId != null) {
                        Ticket ticket = ticketIdToTicketMap.get(latestTicketId);
                        item.setLastTicket(String.format("%s: %s", ticket.getTechnicalTicketId(), ticket.getName()));
                    }

                    // These two searches run once per object, so each row costs separate lookups
                    // beyond the page-level batch loads.
                    List<TrackedObject> parentTrackedObjects = trackedObjectSearchService.getAllParentObjects(Collections.singletonList(trackedObject.getId()), organizationId, false);
                    List<TrackedObject> childrenTrackedObjects = trackedObjectSearchService.getChildObjects1stLevel(agentId, trackedObject.getId(), organizationId, false, false);

                    // Only related objects whose type is a CPI runtime artifact type are shown as
                    // dependencies, each as "name (type)".
                    item.setParentDependency(
                            parentTrackedObjects.stream()
                                    .filter(child -> TrackedObjectType.getCpiRuntimeArtifactTypes().contains(child.getObjectType()))
                                    .map(this::toNameAndType).toList()
                    );

                    item.setChildrenDependency(
                            childrenTrackedObjects.stream()
                                    .filter(child -> TrackedObjectType.getCpiRuntimeArtifactTypes().contains(child.getObjectType()))
                                    .map(this::toNameAndType).toList()
                    );
                    // Local resources come from the same first-level children, using the
                    // local-resource types without the iflow configuration type.
                    item.setLocalResources(
                            childrenTrackedObjects.stream()
                                    .filter(child -> TrackedObjectType.getCpiLocalResourceTypesExcludingIFlowConfiguration().contains(child.getObjectType()))
                                    .map(this::toNameAndType).toList()
                    );

                    item.setTags(trackedObject.getTags().stream().map(Tag::getName).toList());

                    // The columns below are filled only for iflows; other artifact types leave
                    // them unset.
                    if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                        List<CpiExternalConfiguration> iflowCpiExternalConfigurationList = trackedObject.getIflowCpiExternalConfigurationList();
                        // Endpoints and configuration parameters need the configuration list; when
                        // it is null they stay unset, while the endpoint-link, partner-directory,
                        // security and test-case columns are still filled.
                        if (iflowCpiExternalConfigurationList != null) {
                            item.setSenderEndpoints(
                                    getCpiEndpoints(
                                            trackedObject.getDeserializedAdditionalData().getSenderMetadataList(),
                                            iflowCpiExternalConfigurationList,
                                            trackedObject.getName()
                                    )
                            );
                            item.setReceiverEndpoints(
                                    getCpiEndpoints(
                                            trackedObject.getDeserializedAdditionalData().getReceiverMetadataList(),
                                            iflowCpiExternalConfigurationList,
                                            trackedObject.getName()
                                    )
                            );

                            // Each parameter is shown as "key = value", e.g. key Timeout with
                            // value 30 gives "Timeout = 30".
                            List<String> iflowConfigurationParameters = iflowCpiExternalConfigurationList.stream()
                                    .map(
                                            cpiExternalConfiguration ->
                                                    String.format("%s = %s",
                                                            cpiExternalConfiguration.getParameterKey(),
                                                            cpiExternalConfiguration.getParameterValue()
                                                    )
                                    ).toList();

                            item.setIflowConfigurationParameters(iflowConfigurationParameters);
                        }

                        // Objects linked through CPI endpoints: sources fill the parent-endpoint
                        // column and targets fill the child-endpoint column.
                        CpiEndpointsLinkingData cpiEndpointsLinkingData = cpiEndpointService.findObjectsLinkedViaCpiEndpoints(trackedObject, organizationId, false);

                        item.setParentEndpoints(
                                cpiEndpointsLinkingData.getSourceTrackedObjects().stream()
                                        .map(trackedObjectWithCpiEndpoint -> toNameAndType(trackedObjectWithCpiEndpoint.getTrackedObject()))
                                        .toList()
                        );

                        item.setChildEndpoints(
                                cpiEndpointsLinkingData.getTargetTrackedObjects().stream()
                                        .map(trackedObjectWithCpiEndpoint -> toNameAndType(trackedObjectWithCpiEndpoint.getTrackedObject()))
                                        .toList()
                        );

                        // Partner directory and security objects are picked from the same
                        // first-level children by their type groups.
                        item.setPartnerDirectoryObjects(
                                childrenTrackedObjects.stream()
                                        .filter(child -> TrackedObjectType.getPartnerDirectoryObjectTypes().contains(child.getObjectType()))
                                        .map(this::toNameAndType).toList()
                        );
                        item.setSecurityObjects(
                                childrenTrackedObjects.stream()
                                        .filter(child -> TrackedObjectType.getSecurityContentObjectTypes().contains(child.getObjectType()))
                                        .map(this::toNameAndType).toList()
                        );

                        // Iflows without a matching integration object for their group id get a
                        // count of 0.
                        Integer agentTestCasesCount = trackedObjectGroupIdToAgentTestCases.getOrDefault(trackedObject.getGroupId(), 0);
                        item.setAgentTestCasesCount(agentTestCasesCount);
                    }
                } catch (Exception ex) {
                    // Any exception while filling the row is reduced to its message on the row,
                    // and the loop continues with the next object.
                    item.setReportGenerationError(ExceptionUtils.getMessage(ex));
                }

                cpiTenantReportExcelWriter.createOverviewRow(item);
                // Counts every written row, including rows that carry an error.
                addedRowsCount++;
                // With an invalid license, the tenth written row triggers one more row holding the
                // license error in the package column, and the report is returned at once with
                // eleven rows; a valid license never takes this branch.
                if (!licenseValidationResult.valid() && addedRowsCount >= 10) {
                    CpiTenantReportItem licenseValidationFailedItem = new CpiTenantReportItem();
                    licenseValidationFailedItem.setPackageName(licenseValidationResult.errorMessage());
                    cpiTenantReportExcelWriter.createOverviewRow(licenseValidationFailedItem);
                    return cpiTenantReportExcelWriter.writeReport();
                }
            }

        }

        // Reached when all pages are written, or when there were no pages.
        return cpiTenantReportExcelWriter.writeReport();
    }

    /**
     * Returns, for each given tracked object id, the ticket id of its most recently attached link;
     * ids without an attached link are absent from the map.
     */
    private Map<String, String> buildTrackedObjectIdToLatestTicketIdMap(List<String> trackedObjectIds, boolean batchMode) {
        List<TicketToTrackedObjectLink> links = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectIds(trackedObjectIds, batchMode);

        // Map each trackedObjectId to the latest active (isAttached==true) link based on max attachedAt
        Map<String, TicketToTrackedObjectLink> latestLinkMap = new HashMap<>();
        for (TicketToTrackedObjectLink link : links) {
            // Detached links are ignored, as are links for ids outside the requested list.
            if (link.isAttached() && trackedObjectIds.contains(link.getTrackedObjectId())) {
                String trackedObjectId = link.getTrackedObjectId();
                TicketToTrackedObjectLink currentLatestLink = latestLinkMap.get(trackedObjectId);
                // A strictly later link wins, so of two links attached at the same instant the one
                // met first is kept; e.g. links with attachedAt 5 and 7 leave the link at 7.
                if (currentLatestLink == null || link.getAttachedAt().after(currentLatestLink.getAttachedAt())) {
                    latestLinkMap.put(trackedObjectId, link);
                }
            }
        }

        Map<String, String> trackedObjectIdToLatestTicketId = new HashMap<>();
        for (Map.Entry<String, TicketToTrackedObjectLink> entry : latestLinkMap.entrySet()) {
            trackedObjectIdToLatestTicketId.put(entry.getKey(), entry.getValue().getTicketId());
        }
        return trackedObjectIdToLatestTicketId;
    }


    /**
     * Turns each endpoint that has a URL into "resolvedUrl (componentType)", resolving parameter
     * references in the URL against the iflow's external configuration; entries with an empty URL
     * are skipped.
     */
    private List<String> getCpiEndpoints(List<? extends CpiEndpointMetadata> cpiEndpointMetadataList, List<CpiExternalConfiguration> cpiExternalConfigurations, String iflowName) {
        List<String> endpoints = new ArrayList<>();
        for (CpiEndpointMetadata cpiEndpointMetadata : cpiEndpointMetadataList) {
            if (StringUtils.isEmpty(cpiEndpointMetadata.getUrl())) {
                continue;
            }
            try {
                String url = iflowParameterResolverService.resolveIFlowParameter(cpiExternalConfigurations, cpiEndpointMetadata.getUrl());
                endpoints.add(String.format(
                        "%s (%s)",
                        url,
                        cpiEndpointMetadata.getComponentType()
                ));
            } catch (Exception ex) {
                // A failed resolution only logs a warning and drops that endpoint, so one bad
                // entry does not fail the whole row.
                log.warn("Can't resolve IFlow parameter for {}, cpiEndpointMetadata: {}", iflowName, cpiEndpointMetadata, ex);
            }
        }
        return endpoints;
    }

    /**
     * Formats an object as its technical name followed by its type title in parentheses.
     */
    private String toNameAndType(TrackedObject child) {
        return String.format("%s (%s)", child.getName(), child.getObjectType().getTitle());
    }
}
