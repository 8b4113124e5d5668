/*
 * Finds the tracked objects wired to a given object through CPI endpoints. It loads that object's
 * own endpoints and splits them into inbound and outbound type/value lists. It then looks under
 * the same agent for endpoints of the opposite direction with matching type and value, and
 * resolves each one to the latest version of the object that owns it. Sources are objects whose
 * outbound endpoints feed this object's inbound ones, and targets are the reverse.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.CpiEndpoint.Direction;
import com.garravan.irt.common.model.CpiEndpoint.TypeAndValue;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointService {

	private final CpiEndpointDao cpiEndpointDao;
	private final TrackedObjectSearchService trackedObjectSearchService;

	/**
	 * Resolves the group id to its latest version and runs the lookup outside batch mode.
	 */
	public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId) {
		log.debug("#findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId): {}, {}", groupId, organizationId);
		boolean batchMode = false;
		TrackedObject latestVersion = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
		return findObjectsLinkedViaCpiEndpoints(latestVersion, organizationId, batchMode);
	}

	/**
	 * Only endpoints owned by latestVersion's group are used as the starting point, so its
	 * getGroupId and getAgentId must be set.
	 */
	public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(
		TrackedObject latestVersion,
		String organizationId,
		boolean batchMode
	) {

		//only direct links are found, the case cpi -> cpi -> cpi is not taken into account
		List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByTrackedObjectGroupIds(
			Collections.singletonList(latestVersion.getGroupId()),
			batchMode
		);

		// Type/value pairs of this object's inbound endpoints; they are matched against other
		// objects' outbound endpoints to find sources.
		List<TypeAndValue> inboundEndpointTypeAndValueList = cpiEndpoints.stream()
			.filter(cpiEndpoint -> Direction.INBOUND.equals(cpiEndpoint.getDirection()))
			.map(CpiEndpoint::toTypeAndValue)
			.collect(Collectors.toList());

		// Type/value pairs of this object's outbound endpoints; they are matched against other
		// objects' inbound endpoints to find targets.
		List<TypeAndValue> outboundEndpointTypeAndValueList = cpiEndpoints.stream()
			.filter(cpiEndpoint -> Direction.OUTBOUND.equals(cpiEndpoint.getDirection()))
			.map(CpiEndpoint::toTypeAndValue)
			.collect(Collectors.toList());

		CpiEndpointsLinkingData cpiEndpointsLinkingData = new CpiEndpointsLinkingData();

		// The search stays within this object's agent, so endpoints under other agents never link.
		List<CpiEndpoint> sourceEndpoints = cpiEndpointDao.selectCpiEndpoints(
			latestVersion.getAgentId(),
			Direction.OUTBOUND,
			inboundEndpointTypeAndValueList,
			batchMode
		);
		List<CpiEndpoint> targetEndpoints = cpiEndpointDao.selectCpiEndpoints(
			latestVersion.getAgentId(),
			Direction.INBOUND,
			outboundEndpointTypeAndValueList,
			batchMode
		);

		// One entry is added per matching endpoint, so an object that matches through several
		// endpoints appears once for each of them, with a separate lookup each time.
		for (CpiEndpoint cpiEndpoint : sourceEndpoints) {
			TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
				cpiEndpoint.getTrackedObjectGroupId(),
				organizationId
			);
			cpiEndpointsLinkingData.getSourceTrackedObjects().add(new TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
		}

		for (CpiEndpoint cpiEndpoint : targetEndpoints) {
			TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
				cpiEndpoint.getTrackedObjectGroupId(),
				organizationId
			);
			cpiEndpointsLinkingData.getTargetTrackedObjects().add(new TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
		}

		return cpiEndpointsLinkingData;
	}
}
