/*
 * Runs tracked-object searches for an agent and returns one page of results with page and total
 * counts. searchObjects loads candidate objects by criteria, reads each object's stored payload
 * and tests it in memory, then pages the matches itself. The getLastObjects overloads turn the
 * agent's platform into registry types and rebuild the request's filter, then all meet in the
 * five-argument getLastObjects. That method hands paging, query and flags to the DAO and asks for
 * the total with a second count query. createSuggestedTypesResponse lists the registry and object
 * types valid for the agent's platform.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.response.SuggestedTypesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.RegistryTypeShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectTypeShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CttTrackedObjectsSearchResultHandler {

	private final UserDao userDao;
	private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

	private final TrackedObjectDao trackedObjectDao;
	private final TrackedObjectSearchService trackedObjectSearchService;
	private final BlobStoreEntryDao blobStoreEntryDao;
	private final AgentDao agentDao;

	/**
	 * Content search: matching is done on decoded payloads, so every candidate's blob is loaded
	 * and tested before paging.
	 */
	public CttTrackedObjectsSearchResult searchObjects(
		String agentId,
		List<RegistryType> registryTypes,
		CttObjectSearchRequest searchRequest,
		String organizationId
	) {
		log.debug("#searchObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest searchRequest, String organizationId): {}, {}, {}, {}", agentId, registryTypes, searchRequest, organizationId);
		boolean batchMode = false;

		String searchQuery = searchRequest.getSearchQuery();
		if (!XMLUtils.isXPathString(searchQuery)) {
			searchQuery = String.format("//*[contains(text(),\"%s\") or contains(@*,\"%s\")]", searchQuery, searchQuery);
		}

		List<TrackedObject> trackedObjects = new ArrayList<>();

		TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
		trackedObjectSearchCriteria.setAgentId(agentId);
		trackedObjectSearchCriteria.setIsDeleted(searchRequest.isShowDeletedObjects());

		TrackedObjectFilter trackedObjectFilter = searchRequest.getTrackedObjectFilter();

		// The filter is validated, given the SAP-to-IRT user name map and has its params wrapped
		// before use; its registry types replace the caller's only when non-empty.
		if (trackedObjectFilter != null) {

			trackedObjectFilter.validateSortEntitiesColumnNames();
			trackedObjectFilter.initMappedSapUserNames(userDao.getSapUserNameToIrtUserName(organizationId, false));
			trackedObjectFilter.wrapParams();

			trackedObjectSearchCriteria.setObjectTypes(trackedObjectFilter.getTrackedObjectTypes());

			if (CollectionUtils.isNotEmpty(trackedObjectFilter.getRegistryTypes())) {
				registryTypes = trackedObjectFilter.getRegistryTypes();
			}
		}

		trackedObjectSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);

		// Without recursion only latest versions are loaded; with recursion every version is
		// loaded.
		if (!searchRequest.isRecursive()) {
			trackedObjectSearchCriteria.setIsLastObjects(true);
		}
		trackedObjectSearchCriteria.setRegistryTypes(registryTypes);
		trackedObjects.addAll(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria));

		Map<String, TrackedObject> lastVersionsMap = new HashMap<>();
		// The same criteria object is reused with isLastObjects forced on. In recursive mode this
		// costs a second query for the latest versions; otherwise the first result already holds
		// only latest versions and is reused.
		trackedObjectSearchCriteria.setIsLastObjects(true);
		List<TrackedObject> lastVersionsList;
		if (searchRequest.isRecursive()) {
			lastVersionsList = new ArrayList<>();
			lastVersionsList.addAll(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria));
		} else {
			lastVersionsList = new ArrayList<>(trackedObjects);
		}
		for (TrackedObject trackedObject : lastVersionsList) {
			lastVersionsMap.put(trackedObject.getGroupId(), trackedObject);
		}

		List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
		for (TrackedObject trackedObject : trackedObjects) {
			// A non-blank group id in the request limits matching to that single group.
			if (!StringUtils.isBlank(searchRequest.getGroupId()) && !trackedObject.getGroupId().equals(searchRequest.getGroupId())) {
				continue;
			}
			boolean foundTrackedObjects = false;
			try {
				TrackedObjectType trackedObjectType = trackedObject.getObjectType();
				BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId);
				// Compressed blobs are unzipped first, so both match paths below see raw payload
				// bytes.
				byte[] payload = blobStoreEntry.isCompressed() ? ZipUtils.decompress(blobStoreEntry.getPayload()) : blobStoreEntry.getPayload();
				// CPI local resource types are tested as UTF-8 text against the raw query, not the
				// XPath wrapper. All other types are parsed as XML and the XPath is applied.
				if (TrackedObjectType.getCpiLocalResourceTypes().contains(trackedObjectType)) {
					String payloadString = new String(payload, StandardCharsets.UTF_8);
					foundTrackedObjects = payloadString.contains(searchRequest.getSearchQuery());
				} else {
					List foundNodes = XMLUtils.selectNodes(XMLUtils.parseDocument(payload), searchQuery);
					foundTrackedObjects = CollectionUtils.isNotEmpty(foundNodes);
				}
			} catch (IOException ex) {
				// Any IOException from decompression or parsing aborts the whole search instead of
				// skipping the object.
				log.error("Error occurred while searching objects.", ex);
				throw new ApplicationException(ex);
			}

			if (foundTrackedObjects) {
				// In last-only mode a match in any version yields the group's latest version.
				// Removing the group from the map keeps later matching versions of that group from
				// adding it again, and a group absent from the map adds nothing.
				if (searchRequest.isLastOnly()) {
					if (lastVersionsMap.containsKey(trackedObject.getGroupId())) {
						filteredTrackedObjects.add(lastVersionsMap.get(trackedObject.getGroupId()));
						lastVersionsMap.remove(trackedObject.getGroupId());
					}
				} else {
					filteredTrackedObjects.add(trackedObject);
				}
			}
		}

		// Paging is done in memory over the filtered list, with 1-based pages. For example, page 3
		// with 10 per page gives indices 20 to 30, capped at the list size. A page past the end
		// gives an empty page, because firstIndex is capped at the list size too.
		int firstIndex = Math.min((searchRequest.getCurrentPage() - 1) * searchRequest.getCountOfObjectsOnPage(), filteredTrackedObjects.size());
		int lastIndex = Math.min(searchRequest.getCurrentPage() * searchRequest.getCountOfObjectsOnPage(), filteredTrackedObjects.size());

		CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = new CttTrackedObjectsSearchResult();
		// The page is a subList view over the filtered list; tags and UI data below are filled on
		// these objects only.
		cttTrackedObjectsSearchResult.setTrackedObjects(filteredTrackedObjects.subList(firstIndex, lastIndex));
		// Page and total counts come from the full filtered list, not from the page.
		cttTrackedObjectsSearchResult.setCountOfPages(trackedObjectSearchService.getCountOfPages(filteredTrackedObjects.size(), searchRequest.getCountOfObjectsOnPage()));
		cttTrackedObjectsSearchResult.setTotalCountOfObjects(filteredTrackedObjects.size());

		trackedObjectModelInitializationService.initTags(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, false);
		trackedObjectModelInitializationService.fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, false);

		return cttTrackedObjectsSearchResult;
	}


	/**
	 * Loads the agent, runs the platform-based search, then adds UI information to the returned
	 * page.
	 */
	public CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(
		String agentId,
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId,
		boolean batchMode
	) {
		Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
		CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = getLastObjects(cttObjectSearchRequest, organizationId, agent, batchMode);

		trackedObjectModelInitializationService.fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, batchMode);
		return cttTrackedObjectsSearchResult;
	}

	public CttTrackedObjectsSearchResult getLastObjects(
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId,
		Agent agent,
		boolean batchMode
	) {
		// Registry types come from the agent's platform. Any filter already on the request is
		// replaced by one built from its trackedObjectsRequest.
		List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());
		cttObjectSearchRequest.setTrackedObjectFilter(cttObjectSearchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
		return getLastObjects(agent.getId(), registryTypes, cttObjectSearchRequest, organizationId, batchMode);
	}

	public CttTrackedObjectsSearchResult getLastObjects(
		String agentId,
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId,
		boolean batchMode
	) {
		// An unknown agent id fails with ApplicationException before any search runs.
		Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
		if (agent == null) {
			throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
		}
		List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());
		cttObjectSearchRequest.setTrackedObjectFilter(cttObjectSearchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
		return getLastObjects(agentId, registryTypes, cttObjectSearchRequest, organizationId, batchMode);
	}

	/**
	 * Same as the five-argument version with batchMode false.
	 */
	public CttTrackedObjectsSearchResult getLastObjects(
		String agentId,
		List<RegistryType> registryTypes,
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId
	) {
		return getLastObjects(agentId, registryTypes, cttObjectSearchRequest, organizationId, false);
	}

	/**
	 * Registry types are mapped to name/title pairs. Object types are gathered for each registry
	 * type under this platform, flattened into one list and tagged with their registry type's
	 * name.
	 */
	public SuggestedTypesResponse createSuggestedTypesResponse(String agentId, String organizationId, boolean batchMode) {
		Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
		List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());
		List<RegistryTypeShortInfo> registryTypeInfos = registryTypes.stream()
			.map(registryType -> new RegistryTypeShortInfo(registryType.name(), registryType.getTitle()))
			.toList();
		List<TrackedObjectTypeShortInfo> trackedObjectTypeInfos = registryTypes.stream()
			.flatMap(registryType -> TrackedObjectType.getObjectTypesByRegistryTypeWithIrtRegistryDependentToPlatform(registryType,
				agent.getPlatform()).stream())
			.map(trackedObjectType -> new TrackedObjectTypeShortInfo(trackedObjectType.name(), trackedObjectType.getTitle(),
				trackedObjectType.registryType().name()))
			.toList();
		return new SuggestedTypesResponse(trackedObjectTypeInfos, registryTypeInfos);
	}

	/**
	 * Runs the core search with batchMode false, then adds UI information to the page.
	 */
	public CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(
		String agentId,
		List<RegistryType> registryTypes,
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId
	) {
		boolean batchMode = false;
		CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = getLastObjects(
			agentId,
			registryTypes,
			cttObjectSearchRequest,
			organizationId,
			false
		);

		trackedObjectModelInitializationService.fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, batchMode);
		return cttTrackedObjectsSearchResult;
	}

	/**
	 * Core paged search: filtering, query matching and paging happen in the DAO, unlike in
	 * searchObjects.
	 */
	public CttTrackedObjectsSearchResult getLastObjects(
		String agentId,
		List<RegistryType> registryTypes,
		CttObjectSearchRequest cttObjectSearchRequest,
		String organizationId,
		boolean batchMode
	) {
		log.debug("#getLastObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", agentId, registryTypes, cttObjectSearchRequest, organizationId, batchMode);

		TrackedObjectFilter trackedObjectFilter = cttObjectSearchRequest.getTrackedObjectFilter();

		if (trackedObjectFilter != null) {

			trackedObjectFilter.validateSortEntitiesColumnNames();
			trackedObjectFilter.initMappedSapUserNames(userDao.getSapUserNameToIrtUserName(organizationId, batchMode));
			trackedObjectFilter.wrapParams();
		}

		TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = new TrackedObjectPagePaginationSearchCriteria(organizationId);
		trackedObjectPagePaginationSearchCriteria.setAgentIds(Collections.singletonList(agentId));
		// Non-empty filter registry types override the caller's list; with no filter, object types
		// are left null.
		trackedObjectPagePaginationSearchCriteria.setRegistryTypes(trackedObjectFilter != null && CollectionUtils.isNotEmpty(trackedObjectFilter.getRegistryTypes()) ?
		                                                           trackedObjectFilter.getRegistryTypes() :
		                                                           registryTypes);
		trackedObjectPagePaginationSearchCriteria.setTrackedObjectTypes(trackedObjectFilter != null ? trackedObjectFilter.getTrackedObjectTypes() : null);
		trackedObjectPagePaginationSearchCriteria.setCountOfObjectsOnPage(cttObjectSearchRequest.getCountOfObjectsOnPage());
		// Pages are 1-based: page 3 with 10 per page skips 20 objects.
		trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects((cttObjectSearchRequest.getCurrentPage() - 1) *
			cttObjectSearchRequest.getCountOfObjectsOnPage());
		// Last-only, query, deleted and released-only flags pass straight into the criteria for
		// the DAO to apply.
		trackedObjectPagePaginationSearchCriteria.setIsLastObjects(cttObjectSearchRequest.isLastOnly());
		trackedObjectPagePaginationSearchCriteria.setSearchQuery(cttObjectSearchRequest.getSearchQuery());
		trackedObjectPagePaginationSearchCriteria.setIsDeleted(cttObjectSearchRequest.isShowDeletedObjects());
		trackedObjectPagePaginationSearchCriteria.setIsReleasedVersions(cttObjectSearchRequest.isOnlyReleasedVersions());
		trackedObjectPagePaginationSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);

		List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);

		// Ticket counts and tags are filled on the returned page only.
		trackedObjectSearchService.findCountOfTickets(trackedObjects, batchMode);
		trackedObjectModelInitializationService.initTags(trackedObjects, organizationId, batchMode);

		// The same criteria drive the count query, so the total covers every page and not just the
		// one returned.
		int countOfObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
		CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = new CttTrackedObjectsSearchResult();
		cttTrackedObjectsSearchResult.setTrackedObjects(trackedObjects);
		cttTrackedObjectsSearchResult.setCountOfPages(trackedObjectSearchService.getCountOfPages(countOfObjects, cttObjectSearchRequest.getCountOfObjectsOnPage()));
		cttTrackedObjectsSearchResult.setTotalCountOfObjects(countOfObjects);
		return cttTrackedObjectsSearchResult;
	}
}
