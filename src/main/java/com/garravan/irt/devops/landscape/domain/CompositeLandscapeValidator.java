/*
 * Checks requests that create or update a composite landscape, a chain of binary landscapes,
 * before anything is stored. Each public method enforces one rule and throws an
 * ApplicationException on the first violation, and the callers choose which rules run and in what
 * order. Create checks judge the request data alone. Update checks compare the request with the
 * stored composite landscape and its landscapes, and some query TransportDao to refuse changes
 * while affected transports exist. The rule that reviewers and executors must be developers is
 * delegated to LandscapeValidator.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
@DomainService
public class CompositeLandscapeValidator {

    private final LandscapeDao landscapeDao;

    private final TransportDao transportDao;

    /**
     * A composite counts as existing as soon as any landscape of the organization carries its id.
     */
    public void requireThatCompositeLandscapeNotExists(String compositeLandscapeId, String organizationId, boolean batchMode) {
        if (CollectionUtils.isNotEmpty(landscapeDao.selectByCompositeLandscapeId(compositeLandscapeId, organizationId, batchMode))) {
            throw new ApplicationException(String.format("Composite landscape %s already exists", compositeLandscapeId));
        }
    }

    /**
     * For creation the platform comes from the composite request, and a binary landscape counts as
     * same-system when its source and target agent ids are equal.
     */
    public void requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(CreateCompositeLandscapeRequest request) {
        for (CreateBinaryLandscapeRequest binaryRequest : request.getCreateBinaryLandscapeRequests()) {
            requireReplicationConsistency(
                binaryRequest.isEnableReplication(),
                request.getPlatform(),
                binaryRequest.getName(),
                binaryRequest.getSourceAgentId().equals(binaryRequest.getTargetAgentId())
            );
        }
    }

    public void requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(UpdateCompositeLandscapeRequest request) {
        // Skips every landscape lookup when no binary request enables replication.
        if (request.getUpdateBinaryLandscapeRequests().stream().noneMatch(UpdateBinaryLandscapeRequest::isEnableReplication)) {
            return;
        }
        for (UpdateBinaryLandscapeRequest binaryRequest : request.getUpdateBinaryLandscapeRequests()) {
            if (!binaryRequest.isEnableReplication()) {
                continue;
            }
            // For an update the platform, name and same-system condition are read from the stored
            // landscape, with its idempotent flag taken as the same-system condition, instead of
            // from the request.
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(binaryRequest.getLandscapeId(), request.getOrganizationId(), false);
            if (landscape == null) {
                throw new ApplicationException(String.format("Cannot find Landscape by id %s", binaryRequest.getLandscapeId()));
            }
            requireReplicationConsistency(true, landscape.getPlatform(), landscape.getName(), landscape.isIdempotent());
        }
    }

    /**
     * Only binary requests that require transport approval are checked, and a null reviewer list
     * becomes empty so it passes; no non-empty list is demanded here.
     */
    public void requireThatTransportReviewerIsAlsoLandscapeDeveloper(CreateCompositeLandscapeRequest request) {
        request.getCreateBinaryLandscapeRequests().stream()
            .filter(CreateBinaryLandscapeRequest::isRequireTransportApproval)
            .forEach(binaryRequest -> LandscapeValidator.requireSubsetOfDevelopers(
                binaryRequest.isRestrictAccess(), nonNull(binaryRequest.getTransportReviewerEmails()), binaryRequest.getLandscapeDevelopers(), "Transport reviewer"));
    }

    public void requireThatTransportReviewerIsAlsoLandscapeDeveloper(UpdateCompositeLandscapeRequest request) {
        request.getUpdateBinaryLandscapeRequests().stream()
            .filter(UpdateBinaryLandscapeRequest::isRequireTransportApproval)
            .forEach(binaryRequest -> LandscapeValidator.requireSubsetOfDevelopers(
                binaryRequest.isRestrictAccess(), nonNull(binaryRequest.getTransportReviewerEmails()), binaryRequest.getLandscapeDevelopers(), "Transport reviewer"));
    }

    /**
     * Only binary requests with restricted execution are checked; the subset rule itself is a
     * no-op unless the request restricts access.
     */
    public void requireThatTransportExecutorIsAlsoLandscapeDeveloper(CreateCompositeLandscapeRequest request) {
        request.getCreateBinaryLandscapeRequests().stream()
            .filter(CreateBinaryLandscapeRequest::isRestrictExecution)
            .forEach(binaryRequest -> LandscapeValidator.requireSubsetOfDevelopers(
                binaryRequest.isRestrictAccess(), nonNull(binaryRequest.getTransportExecutorEmails()), binaryRequest.getLandscapeDevelopers(), "Transport executor"));
    }

    public void requireThatTransportExecutorIsAlsoLandscapeDeveloper(UpdateCompositeLandscapeRequest request) {
        request.getUpdateBinaryLandscapeRequests().stream()
            .filter(UpdateBinaryLandscapeRequest::isRestrictExecution)
            .forEach(binaryRequest -> LandscapeValidator.requireSubsetOfDevelopers(
                binaryRequest.isRestrictAccess(), nonNull(binaryRequest.getTransportExecutorEmails()), binaryRequest.getLandscapeDevelopers(), "Transport executor"));
    }

    /**
     * An agent together with a system description defines one landscape item; each target item
     * may appear once in the branch, and the agents must exist.
     */
    public void requireLandscapeItemDefinitionUniqueness(CreateCompositeLandscapeRequest request, Map<String, Agent> agents, boolean batchMode) {
        // Keys combine target agent id and item description, so one agent may be the target of
        // several binary landscapes as long as the descriptions differ.
        Set<String> targetDefinitions = new HashSet<>();
        Map<String, String> agentIdToDescription = new HashMap<>();
        for (CreateBinaryLandscapeRequest binaryRequest : request.getCreateBinaryLandscapeRequests()) {
            // Both agents must be known before any description is compared, so an unknown agent is
            // reported first.
            for (String agentId : List.of(binaryRequest.getSourceAgentId(), binaryRequest.getTargetAgentId())) {
                if (!agents.containsKey(agentId)) {
                    throw new ApplicationException(String.format("Agent with id %s doesn't exist", agentId));
                }
            }
            // Source and target are recorded in one map, so an agent described as DEV as a source
            // and as QA as a later target is rejected.
            requireSameDescription(agentIdToDescription, binaryRequest.getSourceAgentId(), binaryRequest.getSourceItemDescription());
            requireSameDescription(agentIdToDescription, binaryRequest.getTargetAgentId(), binaryRequest.getTargetItemDescription());
            // Set.add returns false for a repeat; for example two binary requests both targeting
            // agent a2 with description QA fail on the second one.
            if (!targetDefinitions.add(binaryRequest.getTargetAgentId() + "/" + binaryRequest.getTargetItemDescription())) {
                throw new ApplicationException(String.format(
                    "Landscape item %s of system %s is the target of more than one binary landscape",
                    binaryRequest.getTargetItemDescription(),
                    agents.get(binaryRequest.getTargetAgentId()).getSystemId()
                ));
            }
        }
        // batchMode plays no part in the checks and is only logged.
        log.debug("Landscape item definitions of composite {} are unique (batchMode={})", request.getNewCompositeLandscapeId(), batchMode);
    }

    public void requireThatLandscapeIdsInUpdateRequestMatchLandscapeIdsInCompositeLandscape(UpdateCompositeLandscapeRequest request, CompositeLandscape compositeLandscape) {
        Set<String> requestIds = request.getUpdateBinaryLandscapeRequests().stream().map(UpdateBinaryLandscapeRequest::getLandscapeId).collect(Collectors.toSet());
        Set<String> existingIds = compositeLandscape.getLandscapes().stream().map(Landscape::getId).collect(Collectors.toSet());
        // The size comparison catches ids repeated in the request, which the set equality alone
        // would miss; for example request ids L1, L1 against stored L1 give sets of size 1 but a
        // list of size 2.
        if (requestIds.size() != request.getUpdateBinaryLandscapeRequests().size() || !requestIds.equals(existingIds)) {
            throw new ApplicationException(String.format(
                "Landscapes of the update request %s do not match the landscapes of composite landscape %s: %s",
                requestIds, compositeLandscape.getId(), existingIds
            ));
        }
    }

    /**
     * A change of the approval requirement is refused while a landscape has transports that wait
     * for, or depend on, the current approval setting.
     */
    public void requireThatLandscapeDoesntHaveTransportsDependentOnApprove(UpdateCompositeLandscapeRequest request, CompositeLandscape compositeLandscape, boolean batchMode) {
        // Collectors.toMap throws an IllegalStateException if two binary requests carry the same
        // landscape id.
        Map<String, UpdateBinaryLandscapeRequest> requests = request.getUpdateBinaryLandscapeRequests().stream()
            .collect(Collectors.toMap(UpdateBinaryLandscapeRequest::getLandscapeId, r -> r));
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            UpdateBinaryLandscapeRequest binaryRequest = requests.get(landscape.getId());
            // For CPI landscapes the current approval setting lives on the first target item; for
            // other platforms it is read from the landscape.
            boolean currentApproval = Platform.CPI.equals(landscape.getPlatform())
                ? landscape.getFirstTargetLandscapeItem().isRequireApproval()
                : landscape.isRequireTransportApproval();
            // Landscapes absent from the request, or whose approval value stays the same, skip the
            // transport search entirely.
            if (binaryRequest != null && currentApproval != binaryRequest.isRequireTransportApproval()) {
                requireNoTransports(
                    landscape,
                    List.of(TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS, TransportStatus.CREATED),
                    "It is not possible to change transport approval value of landscape %s because the following transports are in " +
                        "WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED state:\n%s",
                    batchMode
                );
            }
        }
    }

    /**
     * Any landscape with an IN_PROGRESS or IMPORTED transport blocks the change, and the first
     * such landscape in list order is reported.
     */
    public void requireThatLandscapesDoesntHaveApprovedTransports(List<Landscape> landscapes, boolean batchMode) {
        for (Landscape landscape : landscapes) {
            requireNoTransports(
                landscape,
                List.of(TransportStatus.IN_PROGRESS, TransportStatus.IMPORTED),
                "It is not possible to change technical name mapping rules of landscape %s because it has approved transports:\n%s",
                batchMode
            );
        }
    }

    public void requireThatAllParameterValuesOfSourceSystemAreNotEmpty(UpdateCompositeLandscapeRequest request, CompositeLandscape compositeLandscape) {
        // Collectors.toMap assumes landscape ids are unique within the composite.
        Map<String, Landscape> landscapes = compositeLandscape.getLandscapes().stream().collect(Collectors.toMap(Landscape::getId, l -> l));
        for (UpdateBinaryLandscapeRequest binaryRequest : request.getUpdateBinaryLandscapeRequests()) {
            Landscape landscape = landscapes.get(binaryRequest.getLandscapeId());
            // Binary requests for unknown landscapes or without replacement rules are skipped
            // rather than rejected.
            if (landscape == null || CollectionUtils.isEmpty(binaryRequest.getReplacementRules())) {
                continue;
            }
            String sourceSystemDescription = landscape.getSourceLandscapeItem().getSystemDescription();
            for (ReplacementRule replacementRule : binaryRequest.getReplacementRules()) {
                // Values are keyed by the system description of the stored landscape's source
                // item, so a rule must carry a non-empty value under exactly that key.
                if (StringUtils.isEmpty(replacementRule.getLandscapeItemIdToValue().get(sourceSystemDescription))) {
                    throw new ApplicationException(String.format(
                        "Parameter %s of landscape %s has no value for the source system %s",
                        replacementRule.getName(), landscape.getName(), sourceSystemDescription
                    ));
                }
            }
        }
    }

    /**
     * The messageFormat must hold two placeholders, first for the landscape name and then for the
     * technical ids joined with a comma, for example T1, T2.
     */
    private void requireNoTransports(Landscape landscape, Collection<TransportStatus> statuses, String messageFormat, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(landscape.getOrganizationId());
        transportSearchCriteria.setLandscapeId(landscape.getId());
        transportSearchCriteria.setTransportStatuses(new HashSet<>(statuses));
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(transports)) {
            throw new ApplicationException(String.format(
                messageFormat,
                landscape.getName(),
                transports.stream().map(Transport::getTechnicalTransportId).collect(Collectors.joining(", "))
            ));
        }
    }

    /**
     * The platform is checked before the same-system condition, so a non-CPI landscape is reported
     * as such even when source and target coincide.
     */
    private void requireReplicationConsistency(boolean enableReplication, Platform platform, String landscapeName, boolean sameSystem) {
        if (!enableReplication) {
            return;
        }
        if (!Platform.CPI.equals(platform)) {
            throw new ApplicationException(String.format("Replication of landscape %s can be enabled only for CPI", landscapeName));
        }
        if (sameSystem) {
            throw new ApplicationException(String.format("Replication cannot be enabled for landscape %s: source and target are the same system", landscapeName));
        }
    }

    private void requireSameDescription(Map<String, String> agentIdToDescription, String agentId, String description) {
        // putIfAbsent returns the earlier value, so the first description seen for an agent is the
        // one later ones are compared against.
        String known = agentIdToDescription.putIfAbsent(agentId, description);
        if (known != null && !known.equals(description)) {
            throw new ApplicationException(String.format(
                "System %s is described both as %s and as %s in the composite landscape", agentId, known, description));
        }
    }

    /**
     * Turns an absent email list into an empty one so the developer check iterates nothing.
     */
    private static List<String> nonNull(List<String> emails) {
        return emails != null ? emails : List.of();
    }
}
