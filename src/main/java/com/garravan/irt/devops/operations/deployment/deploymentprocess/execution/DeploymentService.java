/*
 * Runs a batch deploy or undeploy of tracked integration artifacts against one or more runtimes
 * and reports progress and counters on the DeploymentProcess it is given. executeDeployment
 * resolves dependencies, expands the selection into (tracked object, runtime) DeploymentTarget
 * pairs, can reject selections that would pull in unselected artifacts, and groups the targets by
 * type in a fixed order. For each type group it submits requests in batches up to the configured
 * size, then polls the in-flight tasks every RESULT_CHECK_PERIOD seconds until each one succeeds,
 * fails or times out, and only then moves to the next type. For targets on non-default (edge)
 * runtimes, a map from artifact id to runtime artifact id is stored on the process and rebuilt
 * before each polling round so status lookups use current ids.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.TimeFormatter;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentTarget;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.RuntimeArtifactDependencies;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.RuntimeArtifactDependenciesResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_FUNCTION_LIBRARIES;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IMPORTED_ARCHIVES;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_MESSAGE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCRIPT_COLLECTION;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.VALUE_MAPPING;
import static com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto.Operation.DEPLOY;
import static com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto.Operation.UNDEPLOY;

/**
 * All fields are final injected collaborators, so every value that changes during a run lives in
 * the DeploymentProcess argument or in locals of executeDeployment, and results are reported
 * through the process counters and logProgress rather than through return values.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DeploymentService {

    /**
     * Deploy order puts referenced artifacts first and iFlows last;
     * buildOrderedTrackedObjectsByType walks this list, and executeDeployment finishes every
     * target of one type before starting the next type.
     */
    public static final List<TrackedObjectType> DEPENDENT_OBJECT_TO_DEPLOY_ORDERED = List.of(
        VALUE_MAPPING,
        SCRIPT_COLLECTION,
        CPI_IMPORTED_ARCHIVES,
        CPI_FUNCTION_LIBRARIES,
        CPI_MESSAGE_MAPPING,
        CPI_IFLOW
    );

    /**
     * Exact reverse of the deploy order, so iFlows are undeployed before the mappings, archives
     * and scripts they reference; any type missing from these lists is dropped when targets are
     * grouped.
     */
    private static final List<TrackedObjectType> DEPENDENT_OBJECT_TO_UNDEPLOY_ORDERED = List.of(
        CPI_IFLOW,
        CPI_MESSAGE_MAPPING,
        CPI_FUNCTION_LIBRARIES,
        CPI_IMPORTED_ARCHIVES,
        SCRIPT_COLLECTION,
        VALUE_MAPPING
    );

    /**
     * Seconds between the start of two polling rounds; it is converted through
     * DEPLOYMENT_TIME_UNIT, which also scales the per-request delay from the request.
     */
    private static final long RESULT_CHECK_PERIOD = 10L;
    private static final TimeUnit DEPLOYMENT_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Every remote call below goes through a RequestContext built here from the agent and a
     * runtime location id, so the chosen runtime decides which system is contacted.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Stores one audit record per successful deploy or undeploy, and also when an iFlow reaches
     * the ERROR runtime state.
     */
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    /**
     * Looks up a single runtime artifact by name plus runtime artifact id; used both to detect
     * existing deployments and to read runtime status and deployedOn.
     */
    private final CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade;
    private final CpiScriptCollectionClient cpiScriptCollectionClient;
    private final CpiMessageMappingClient cpiMessageMappingClient;
    private final CpiValueMappingClient cpiValueMappingClient;
    /**
     * Lists all runtime artifacts of one runtime; used only to build the edge runtime artifact id
     * map.
     */
    private final IntegrationContentWebApiClient integrationContentWebApiClient;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final CpiImportedArchivesClient cpiImportedArchivesClient;
    /**
     * Produces the parent and child maps keyed by tracked object id that drive target expansion.
     */
    private final RuntimeArtifactDependenciesResolver runtimeArtifactDependenciesResolver;

    /**
     * Blocks the calling thread for the whole run, sleeping between submissions and polling
     * rounds. Errors from dependency resolution, target expansion or validation propagate before
     * the try block, so in that case no parameters or statistics are logged; errors for single
     * objects inside the loop are caught, counted and logged instead.
     */
    public void executeDeployment(@Body DeploymentProcess process) {
        DeploymentRequestDto requestDto = process.getRequest().getBusinessData();
        log.debug(
            "#executeDeployment: processId={}, operation={}, deployMissingDependentArtifacts={}, trackedObjectsCount={}",
            process.getRequestId(),
            requestDto.getOperation(),
            requestDto.isDeployMissingDependentArtifacts(),
            process.getTrackedObjects().size()
        );

        // When false, validateDeploymentDependencies rejects the run if expansion added any
        // tracked object the caller did not select.
        boolean deployMissingDependentArtifacts = requestDto.isDeployMissingDependentArtifacts();

        List<TrackedObject> selectedTrackedObjects = process.getTrackedObjects();
        // Any operation other than DEPLOY is resolved with the undeploy preparation.
        RuntimeArtifactDependencies runtimeArtifactDependencies = resolveDependencies(
            requestDto.getOperation(),
            selectedTrackedObjects,
            process.getOrganizationId()
        );

        // Expansion adds children for DEPLOY and parents for UNDEPLOY, each keyed by tracked
        // object id and runtime, so one object can appear once per runtime.
        List<DeploymentTarget> deploymentTargets = prepareDeploymentTargets(
            selectedTrackedObjects,
            runtimeArtifactDependencies,
            process.getRequest().getBusinessData(),
            process.getAgent()
        );

        // Runs before any remote call, so a rejected selection deploys nothing; the
        // IllegalArgumentException lists every added object by name and type.
        if (!deployMissingDependentArtifacts) {
            validateDeploymentDependencies(selectedTrackedObjects, deploymentTargets);
        }

        // Iteration order of this map is the processing order; types not in the order lists do not
        // appear and are never processed.
        Map<TrackedObjectType, List<DeploymentTarget>> typeToSortedObjectsByObjectType = buildOrderedTrackedObjectsByType(
            deploymentTargets,
            process.getRequest().getBusinessData()
        );

        // Only needed when some target runs on a non-default runtime; the flattened list covers
        // just the types that will actually be processed.
        if (shouldEnhanceWithEdgeRuntimeArtifacts(deploymentTargets, process.getAgent())) {
            List<DeploymentTarget> allDeploymentTargets = typeToSortedObjectsByObjectType.values().stream()
                .flatMap(Collection::stream)
                .toList();
            enhanceProcessWithEdgeRuntimeArtifacts(process, allDeploymentTargets);
        }


        // Counted after grouping, so this is the N in every "[n/N]" progress message and the total
        // in the statistics block.
        int totalCountOfObjects = typeToSortedObjectsByObjectType.values().stream()
            .mapToInt(List::size)
            .sum();
        // The finally block guarantees the statistics line is written even if an unexpected
        // exception escapes the loops.
        try {
            process.logProgress(
                String.format(
                    "Parameters: %n" +
                        "\tbatch size: %d,%n" +
                        "\tdelay between deploy/undeploy requests: %d sec,%n" +
                        "\tobject timeout: %d sec",
                    requestDto.getDeploymentBatchSize(),
                    requestDto.getDeploymentDelayInSeconds(),
                    requestDto.getDeploymentTimeoutInSeconds()
                )
            );

            // Shared across all type groups so numbering continues from one type to the next; with
            // 3 value mappings and 2 iFlows the iFlows are numbered 4 and 5 of 5. It advances only
            // when a task is built, so targets skipped for cancellation take no number.
            MutableInt objectCounter = new MutableInt(0);
            // The next type group starts only after both the queue and the in-flight list of the
            // current one are empty, which enforces the dependency order between types.
            for (
                Map.Entry<TrackedObjectType, List<DeploymentTarget>> trackedObjectsWithRuntime : typeToSortedObjectsByObjectType
                    .entrySet()) {

                DeploymentRequestDto.Operation operation = requestDto.getOperation();
                // A fresh queue per type so polling can consume targets without touching the
                // grouped lists.
                Queue<DeploymentTarget> deploymentTarget = new LinkedList<>(trackedObjectsWithRuntime.getValue());
                List<DeploymentTask> tasksInProgress = new ArrayList<>();

                // Both dates start null so the first submission and the first polling round of
                // each type group happen without waiting.
                Date lastDeploymentDate = null;
                Date lastCheckDate = null;

                // Keeps alternating between filling the batch and polling until nothing is queued
                // or in flight.
                while (!deploymentTarget.isEmpty() || !tasksInProgress.isEmpty()) {
                    // Fills the batch up to the configured size; with batch size 2 and 5 targets,
                    // two are submitted, and each polling round that finishes one task lets the
                    // next round submit one more.
                    while (!deploymentTarget.isEmpty() && tasksInProgress.size() < requestDto.getDeploymentBatchSize()) {
                        // Enforces the configured delay between consecutive successful
                        // submissions, including submissions separated by a polling round, since
                        // lastDeploymentDate persists for the whole type group.
                        waitIfNeeds(
                            lastDeploymentDate,
                            requestDto.getDeploymentDelayInSeconds(),
                            DEPLOYMENT_TIME_UNIT
                        );
                        DeploymentTarget nextDeploymentTargetToProcess = deploymentTarget.poll();
                        // The loop condition already checks emptiness, so null here only guards
                        // the poll call itself.
                        if (nextDeploymentTargetToProcess == null) {
                            log.trace("No remaining objects from initial request to process. Process id: {}", process.getRequestId());
                            break;
                        }

                        // After cancellation the remaining queue is drained without remote calls,
                        // each target counted as skipped.
                        if (process.isCancelled()) {
                            process.incSkippedCount();
                            continue;
                        }

                        // Numbering happens before submission, so a target that fails to submit
                        // still consumes its number.
                        DeploymentTask deploymentTask = new DeploymentTask(
                            objectCounter.incrementAndGet(),
                            nextDeploymentTargetToProcess,
                            process.getAgent(),
                            operation,
                            requestDto.getDeploymentTimeoutInSeconds(),
                            totalCountOfObjects
                        );
                        try {
                            // Only an accepted submission is added to the in-flight list and
                            // resets the delay clock; skipped or failed submissions do not delay
                            // the next one.
                            processDeploymentWithoutCheckingResult(process, deploymentTask);
                            tasksInProgress.add(deploymentTask);
                            lastDeploymentDate = new Date();
                        } catch (RuntimeArtifactAlreadyDeployedException ex) {
                            TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
                            TrackedObjectType trackedObjectType = trackedObject.getObjectType();
                            String artifactLabel = trackedObjectType == CPI_IFLOW ? "IFlow" : trackedObjectType.getTitle();
                            String artifactNameForLog = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                            String logMessage = String.format(
                                "[%d/%d] Skipping %s %s (runtime: %s) from package %s because it is already deployed",
                                deploymentTask.getObjectNumber(),
                                deploymentTask.getAllObjectsSize(),
                                artifactLabel,
                                artifactNameForLog,
                                deploymentTask.getObjectRuntime(),
                                trackedObject.getSwcName()
                            );
                            process.incSkippedCount();
                            process.logProgress(logMessage);
                        } catch (RuntimeArtifactNotDeployedException ex) {
                            log.trace("Runtime artifact {} is not deployed, no need to undeploy it", nextDeploymentTargetToProcess.trackedObject().getName());
                        } catch (Exception ex) {
                            TrackedObject trackedObject = nextDeploymentTargetToProcess.trackedObject();
                            String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW ? "IFlow" : trackedObject.getObjectType().getTitle();
                            String artifactName = buildArtifactNameForLog(nextDeploymentTargetToProcess);
                            String errorMessage = String.format(
                                "[%d/%d] Couldn't %s %s %s from package %s. Error: %s. See logs for details",
                                deploymentTask.getObjectNumber(),
                                totalCountOfObjects,
                                operation == DEPLOY ? "deploy" : "undeploy",
                                artifactLabel,
                                artifactName,
                                trackedObject.getSwcName(),
                                ExceptionUtils.getMessage(ex)
                            );
                            log.error(errorMessage, ex);
                            process.incFailedCount();
                            process.logProgress(errorMessage);
                        }
                    }
                    // Polling rounds start at least RESULT_CHECK_PERIOD seconds apart; the first
                    // round after the first batch runs immediately.
                    waitIfNeeds(lastCheckDate, RESULT_CHECK_PERIOD, DEPLOYMENT_TIME_UNIT);

                    ListIterator<DeploymentTask> tasksInProgressIterator = tasksInProgress.listIterator();
                    // Rebuilt before every round so edge runtime artifact ids used by the checks
                    // reflect what the edge runtimes report now; it returns at once when no edge
                    // runtimes were recorded.
                    refreshNameToRuntimeArtifactId(process);
                    while (tasksInProgressIterator.hasNext()) {
                        DeploymentTask deploymentTask = tasksInProgressIterator.next();

                        // In-flight tasks are abandoned after cancellation and counted as skipped;
                        // nothing is sent to undo requests already accepted.
                        if (process.isCancelled()) {
                            tasksInProgressIterator.remove();
                            process.incSkippedCount();
                            continue;
                        }

                        try {
                            boolean finished;
                            // iFlows are polled by technical name through deployed-artifact info,
                            // other types through the deploy task id and the runtime artifact
                            // lookup.
                            if (TrackedObjectType.CPI_IFLOW.equals(deploymentTask.deploymentTarget.trackedObject().getObjectType())) {
                                finished = checkDeploymentResult(process, deploymentTask);
                            } else {
                                finished = checkArtifactDeploymentResult(process, deploymentTask);
                            }
                            // A false result leaves the task in place to be checked again in the
                            // next round.
                            if (finished) {
                                tasksInProgressIterator.remove();
                            }
                        } catch (Exception ex) {
                            TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
                            String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW ? "IFlow" : trackedObject.getObjectType().getTitle();
                            String artifactName = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                            String errorMessage = String.format(
                                "[%d/%d] Couldn't check runtime status of %s %s from package %s. Error: %s. See logs for details",
                                deploymentTask.getObjectNumber(),
                                totalCountOfObjects,
                                artifactLabel,
                                artifactName,
                                trackedObject.getSwcName(),
                                ExceptionUtils.getMessage(ex)
                            );
                            log.error(errorMessage, ex);
                            process.incFailedCount();
                            process.logProgress(errorMessage);
                            tasksInProgressIterator.remove();
                        }
                    }
                    // Stamped after the round ends, so the next wait is measured from the end of
                    // this round, not its start.
                    lastCheckDate = new Date();
                }
            }
        } finally {
            // Success, failure, skip and timeout counts are read from the process, which the
            // checks and handlers above increment as objects finish.
            process.logProgress(
                String.format(
                    "%s statistics:%n" +
                        "\tTotal count: %d objects%n" +
                        "\tSuccessfully completed: %d objects%n" +
                        "\tFailed: %d objects%n" +
                        "\tSkipped: %d objects%n" +
                        "\tTimeout elapsed: %d objects",
                    requestDto.getOperation() == DEPLOY ? "Deployment" : "Undeployment",
                    totalCountOfObjects,
                    process.getSuccessCount(),
                    process.getFailedCount(),
                    process.getSkippedCount(),
                    process.getTimeoutElapsedCount()
                )
            );
        }
    }

    /**
     * Any target whose tracked object id is not among the selected ids was added by expansion and
     * is reported. The message omits the runtime, so an object added on two runtimes is listed
     * once, and the LinkedHashSet keeps first-seen order; selecting iFlow A without its script
     * collection S yields "Missing artifacts: name=S, type=SCRIPT_COLLECTION".
     */
    protected void validateDeploymentDependencies(List<TrackedObject> selectedTrackedObjects, List<DeploymentTarget> deploymentTargets) {
        Set<String> selectedTrackedObjectIds = selectedTrackedObjects.stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());
        Set<String> missingSelectedObjects = new LinkedHashSet<>();
        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            TrackedObject resolvedTrackedObject = deploymentTarget.trackedObject();
            if (selectedTrackedObjectIds.contains(resolvedTrackedObject.getId())) {
                continue;
            }
            missingSelectedObjects.add(
                String.format(
                    "name=%s, type=%s",
                    resolvedTrackedObject.getName(),
                    resolvedTrackedObject.getObjectType()
                )
            );
        }
        if (!missingSelectedObjects.isEmpty()) {
            throwValidationError(missingSelectedObjects);
        }
    }

    /**
     * Returns without throwing on an empty set; otherwise entries are joined with "; " into the
     * IllegalArgumentException message.
     */
    void throwValidationError(Set<String> missingSelectedObjects) {
        if (missingSelectedObjects.isEmpty()) {
            return;
        }
        String errorMessage = "Missing artifacts: " + String.join("; ", missingSelectedObjects);
        throw new IllegalArgumentException(errorMessage);
    }

    /**
     * Picks the resolver preparation from the operation; every value other than DEPLOY takes the
     * undeploy path.
     */
    private RuntimeArtifactDependencies resolveDependencies(
        DeploymentRequestDto.Operation operation,
        List<TrackedObject> selectedTrackedObjects,
        String organizationId
    ) {
        if (operation == DEPLOY) {
            return runtimeArtifactDependenciesResolver.prepareForDeploy(selectedTrackedObjects, organizationId);
        }
        return runtimeArtifactDependenciesResolver.prepareForUndeploy(selectedTrackedObjects, organizationId);
    }

    /**
     * Expansion mutates the initial list in place and returns it; an operation that is neither
     * DEPLOY nor UNDEPLOY gets the initial targets only.
     */
    private List<DeploymentTarget> prepareDeploymentTargets(
        List<TrackedObject> selectedTrackedObjects,
        RuntimeArtifactDependencies runtimeArtifactDependencies,
        DeploymentRequestDto deploymentRequestDto,
        Agent agent
    ) {
        List<DeploymentTarget> deploymentTargets = buildInitialDeploymentTargets(
            selectedTrackedObjects,
            runtimeArtifactDependencies,
            deploymentRequestDto,
            agent
        );

        if (deploymentRequestDto.getOperation() == DEPLOY) {
            addChildrenForDeployment(deploymentTargets, runtimeArtifactDependencies, deploymentRequestDto, agent);
            return deploymentTargets;
        }
        if (deploymentRequestDto.getOperation() == UNDEPLOY) {
            addParentsForUndeployment(deploymentTargets, runtimeArtifactDependencies, deploymentRequestDto, agent);
            return deploymentTargets;
        }
        return deploymentTargets;
    }

    /**
     * Each existing target's children are added on the parent's runtime and also on the runtime
     * chosen in the request. If iFlow A is on edge runtime E and the request runtime resolves to
     * D, child S becomes S:E and S:D unless either key already exists. Only the original targets
     * are scanned, so children of newly added targets are not expanded here.
     */
    private void addChildrenForDeployment(
        List<DeploymentTarget> deploymentTargets,
        RuntimeArtifactDependencies dependencies,
        DeploymentRequestDto deploymentRequestDto,
        Agent agent
    ) {
        // Keys combine tracked object id and runtime, so the same object may be targeted on
        // several runtimes but never twice on one.
        Set<String> existingKeys = deploymentTargets.stream()
            .map(target -> buildDeploymentTargetKey(target.trackedObject().getId(), target.runtime()))
            .collect(Collectors.toSet());

        // Resolved once for all children; default aliases and blank input collapse to the agent's
        // default runtime id.
        String userRuntime = resolveRuntimeLocationIdOrDefault(deploymentRequestDto.getRuntimeLocationId(), agent);
        List<DeploymentTarget> newTargets = new ArrayList<>();

        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            Set<TrackedObject> children = dependencies.allChildrenByTrackedObjectId().get(deploymentTarget.trackedObject().getId());
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }

            for (TrackedObject childTrackedObject : children) {
                // Insertion-ordered so the parent's runtime comes first, and a request runtime
                // equal to it collapses into one entry.
                Set<String> runtimes = new LinkedHashSet<>();
                runtimes.add(deploymentTarget.runtime());
                // The resolved value can be blank when the agent has no default runtime, in which
                // case only the parent's runtime is used.
                if (StringUtils.isNotBlank(userRuntime)) {
                    runtimes.add(userRuntime);
                }

                for (String runtime : runtimes) {
                    String key = buildDeploymentTargetKey(childTrackedObject.getId(), runtime);
                    // Set.add returns false for a key seen before, which both filters duplicates
                    // and records the new key.
                    if (existingKeys.add(key)) {
                        newTargets.add(new DeploymentTarget(childTrackedObject, runtime));
                    }
                }
            }
        }

        // New targets are appended after the loop so the list being iterated stays unchanged
        // during iteration.
        deploymentTargets.addAll(newTargets);
    }

    /**
     * Each existing target's parents are added so that iFlows and other users of an artifact are
     * undeployed along with it. iFlow parents go to the runtime stored on the iFlow itself, any
     * other parent to the runtime from the request. Like the deploy expansion this is a single
     * pass over the original targets.
     */
    private void addParentsForUndeployment(
        List<DeploymentTarget> deploymentTargets,
        RuntimeArtifactDependencies dependencies,
        DeploymentRequestDto deploymentRequestDto,
        Agent agent
    ) {
        Set<String> existingKeys = deploymentTargets.stream()
            .map(target -> buildDeploymentTargetKey(target.trackedObject().getId(), target.runtime()))
            .collect(Collectors.toSet());

        List<DeploymentTarget> newTargets = new ArrayList<>();
        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            Set<TrackedObject> parents = dependencies.parentsByTrackedObjectId().get(deploymentTarget.trackedObject().getId());
            if (CollectionUtils.isEmpty(parents)) {
                continue;
            }

            for (TrackedObject parentTrackedObject : parents) {
                String runtime;
                if (CPI_IFLOW.equals(parentTrackedObject.getObjectType())) {
                    runtime = resolveRuntimeLocationIdOrDefault(
                        parentTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId(),
                        agent
                    );
                } else {
                    runtime = resolveRuntimeLocationIdOrDefault(deploymentRequestDto.getRuntimeLocationId(), agent);
                }

                String key = buildDeploymentTargetKey(parentTrackedObject.getId(), runtime);
                if (existingKeys.add(key)) {
                    newTargets.add(new DeploymentTarget(parentTrackedObject, runtime));
                }
            }
        }

        deploymentTargets.addAll(newTargets);
    }

    /**
     * Groups targets by type and re-inserts the groups into a LinkedHashMap in the operation's
     * processing order, so iterating the map yields that order. Within a group, targets keep their
     * order from the input list; empty or unlisted types are left out.
     */
    private Map<TrackedObjectType, List<DeploymentTarget>> buildOrderedTrackedObjectsByType(List<DeploymentTarget> deploymentTargets, DeploymentRequestDto deploymentRequestDto) {
        Map<TrackedObjectType, List<DeploymentTarget>> orderedObjectsByType = new LinkedHashMap<>();

        log.debug("#buildOrderedTrackedObjectsByType: operation={}, deployMissingDependentArtifacts={}", deploymentRequestDto.getOperation(), deploymentRequestDto.isDeployMissingDependentArtifacts());

        Map<TrackedObjectType, List<DeploymentTarget>> objectsGroupedByType = deploymentTargets.stream()
            .collect(Collectors.groupingBy(deploymentTarget -> deploymentTarget.trackedObject().getObjectType()));
        // Any operation other than DEPLOY takes the undeploy order, matching resolveDependencies.
        List<TrackedObjectType> processingOrder = deploymentRequestDto.getOperation() == DEPLOY
            ? DEPENDENT_OBJECT_TO_DEPLOY_ORDERED
            : DEPENDENT_OBJECT_TO_UNDEPLOY_ORDERED;

        for (TrackedObjectType trackedObjectType : processingOrder) {
            List<DeploymentTarget> deploymentTargetPerType = objectsGroupedByType.get(trackedObjectType);
            if (CollectionUtils.isNotEmpty(deploymentTargetPerType)) {
                orderedObjectsByType.put(trackedObjectType, deploymentTargetPerType);
                log.debug(
                    "#buildOrderedTrackedObjectsByType: addedTypeGroup, type={}, deploymentTargetPerTypeCount={}",
                    trackedObjectType,
                    deploymentTargetPerType.size()
                );
            }
        }

        return orderedObjectsByType;
    }

    /**
     * Sends the deploy or undeploy request and returns without waiting for the outcome. For
     * undeploy it first verifies the artifact exists, which throws
     * RuntimeArtifactNotDeployedException when it does not, then undeploys by a runtime artifact
     * id taken from the edge map or the stored archive id. Any exception leaves the processing
     * date unset, and the caller then never adds the task to the in-flight list.
     */
    private void processDeploymentWithoutCheckingResult(
        DeploymentProcess process,
        DeploymentTask deploymentTask
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            deploymentTask.getAgent(),
            deploymentTask.getDeploymentTarget().runtime()
        );
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        String artifactName = trackedObject.getName();

        if (deploymentTask.getOperation() == DEPLOY) {
            deployArtifactByType(deploymentTask, process, requestContext);
        } else {
            checkDeployedArtifactPerOperation(artifactName, deploymentTask, process, requestContext);
            RuntimeArtifactIdentifier runtimeArtifactIdentifier = RuntimeArtifactIdentifier.builder()
                .runtimeArtifactId(resolveRuntimeArtifactIdentifier(process, trackedObject, deploymentTask.getDeploymentTarget().runtime()))
                .technicalName(artifactName)
                .build();
            integrationContentClient.undeployIntegrationRuntimeArtifact(requestContext, runtimeArtifactIdentifier);
        }

        // Set only after the request was accepted; it starts both the timeout clock and the
        // duration reported on success.
        deploymentTask.setDeploymentProcessingDate(new Date());

        String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW ? "IFlow" : trackedObject.getObjectType().getTitle();
        process.logProgress(
            String.format(
                "[%d/%d] %s %s %s from package %s (runtime: %s) ...",
                deploymentTask.getObjectNumber(),
                deploymentTask.getAllObjectsSize(),
                artifactLabel,
                deploymentTask.getOperation() == DEPLOY ? "Deploying" : "Undeploying",
                buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                trackedObject.getSwcName(),
                deploymentTask.getObjectRuntime()
            )
        );
    }

    /**
     * iFlows are deployed by name through the public API with no existence check and no task id,
     * because they are later polled by name. Other types are checked for an existing deployment
     * unless the request forces processing of dependent artifacts, then deployed with the returned
     * task id kept for polling.
     */
    private void deployArtifactByType(DeploymentTask deploymentTask, DeploymentProcess process, RequestContext requestContext) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();

        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();

        String artifactExternalId = trackedObject.getExternalId();
        String artifactName = trackedObject.getName();
        String packageExternalId = additionalData.getPackageExternalId();

        if (trackedObjectType == CPI_IFLOW) {
            cpiIntegrationFlowClient.deployIFlowViaPublicApi(
                requestContext,
                artifactName
            );
        } else {
            // Without the force flag an artifact already on the runtime raises
            // RuntimeArtifactAlreadyDeployedException here, so the deploy call below is never
            // made.
            if (!process.getRequest().getBusinessData().isProcessDependentArtifactsForcibly()) {
                checkDeployedArtifactPerOperation(artifactName, deploymentTask, process, requestContext);
            }

            // The returned task id is what checkArtifactDeploymentResult later passes to
            // checkDeploymentStatus.
            String taskId = deployArtifact(requestContext, artifactExternalId, artifactName, packageExternalId, trackedObjectType);
            deploymentTask.setTaskId(taskId);
        }

    }

    /**
     * Dispatches to the client for each non-iFlow type; message and value mappings are deployed
     * without the artifact name. An iFlow or any other type reaching here gets an
     * UnsupportedOperationException, which the submission loop counts as a failure.
     */
    private String deployArtifact(RequestContext requestContext, String artifactExternalId, String artifactName, String packageExternalId, TrackedObjectType trackedObjectType) {
        return switch (trackedObjectType) {
            case SCRIPT_COLLECTION -> {
                yield cpiScriptCollectionClient.deployScriptCollection(requestContext, packageExternalId, artifactExternalId, artifactName);
            }
            case CPI_MESSAGE_MAPPING -> {
                yield cpiMessageMappingClient.deployMessageMapping(requestContext, packageExternalId, artifactExternalId);
            }
            case VALUE_MAPPING -> {
                yield cpiValueMappingClient.deployValueMapping(requestContext, packageExternalId, artifactExternalId);
            }
            case CPI_FUNCTION_LIBRARIES -> {
                yield cpiFunctionLibrariesClient.deployFunctionLibraries(requestContext, packageExternalId, artifactExternalId, artifactName);
            }
            case CPI_IMPORTED_ARCHIVES -> {
                yield cpiImportedArchivesClient.deployImportedArchives(requestContext, packageExternalId, artifactExternalId, artifactName);
            }
            default -> {
                throw new UnsupportedOperationException("Unsupported artifact type for deployment: " + trackedObjectType);
            }
        };
    }


    /**
     * Returns true once the task is finished, whatever the outcome. For undeploy, an artifact
     * still present with an id keeps the task waiting until timeout; otherwise the deploy task
     * status decides. DEPLOYING waits; SUCCESS with runtime status STARTED records the audit entry
     * and counts success; FAIL counts failure; any other combination, such as SUCCESS before the
     * artifact reaches STARTED, waits until timeout. Not-found errors mean success for undeploy
     * and keep a deploy waiting; other exceptions propagate to the polling loop, which counts them
     * as failures.
     */
    private boolean checkArtifactDeploymentResult(DeploymentProcess process, DeploymentTask deploymentTask) {
        Agent agent = deploymentTask.getAgent();
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, deploymentTask.getDeploymentTarget().runtime());
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        String artifactName = deploymentTask.getDeploymentTarget().trackedObject().getName();
        String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW ? "IFlow" : trackedObject.getObjectType().getTitle();

        try {
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.UNDEPLOY) {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    artifactName,
                    resolveRuntimeArtifactIdentifier(process, trackedObject, deploymentTask.getDeploymentTarget().runtime()),
                    requestContext
                );

                // A null lookup result or one without an id means the artifact is no longer on the
                // runtime, so the check falls through to the task status below.
                if (Optional.ofNullable(integrationContent).isPresent()) {
                    if (StringUtils.isNotBlank(integrationContent.getId())) {
                        return checkIfTimeoutElapsed(
                            process,
                            deploymentTask,
                            artifactLabel,
                            buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                            trackedObject.getSwcName(),
                            integrationContent.getStatus(),
                            null
                        );
                    }
                }
            }
            // Uses the task id recorded at submission; only non-iFlow deploys set one.
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, deploymentTask.getTaskId());
            if ("DEPLOYING".equals(deployStatus)) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    trackedObject.getSwcName(),
                    deployStatus,
                    null
                );
            } else {
                // Success needs both the task status SUCCESS and a runtime artifact in STARTED
                // state; the deployedOn of that artifact becomes the audit timestamp.
                if ((deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY) && ("SUCCESS".equals(deployStatus))) {
                    IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                        artifactName,
                        resolveRuntimeArtifactIdentifier(process, trackedObject, deploymentTask.getDeploymentTarget().runtime()),
                        requestContext
                    );
                    if (integrationContent.getStatus().equals("STARTED")) {
                        createObjectVersionChangedByGarravan(
                            deploymentTask,
                            addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                            integrationContent.getDeployedOn()
                        );
                        process.incSuccessCount();
                        process.logProgress(String.format(
                            "[%d/%d] %s %s from package %s is deployed and started successfully (runtime: %s). Duration: %s",
                            deploymentTask.getObjectNumber(),
                            deploymentTask.getAllObjectsSize(),
                            artifactLabel,
                            buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                            trackedObject.getSwcName(),
                            deploymentTask.getObjectRuntime(),
                            TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                        ));
                        return true;
                    }
                }
                // FAIL ends the task for both operations, and the message wording switches with
                // the operation.
                if ("FAIL".equals(deployStatus)) {
                    process.incFailedCount();
                    process.logProgress(String.format(
                        "[%d/%d] Couldn't %s %s %s from package %s (runtime: %s), status is 'FAIL'. Note: " +
                            "The artifact may still appear as 'STARTING' in SAP Integration Suite due to " +
                            "delayed status synchronization. Wait briefly and check the runtime error " +
                            "details in Integration Suite.",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        deploymentTask.getOperation() == DEPLOY ? "deploy and start" : "stop and undeploy",
                        artifactLabel,
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        trackedObject.getSwcName(),
                        deploymentTask.getObjectRuntime()
                    ));
                    return true;
                }
                // The timeout check doubles as the finished flag: true after it counted and logged
                // a timeout, false to keep polling.
                if (!checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    trackedObject.getSwcName(),
                    deployStatus,
                    null
                )) {
                    return false;
                }
                return true;
            }
        } catch (Exception ex) {
            // For undeploy, a 404 or an access-failed server error means the artifact is gone, so
            // the task succeeds; the audit record uses the submission time because no deployedOn
            // value exists.
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.UNDEPLOY && isNotFoundError(ex)) {
                createObjectVersionChangedByGarravan(
                    deploymentTask,
                    addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                    deploymentTask.getDeploymentProcessingDate()
                );
                process.incSuccessCount();
                process.logProgress(String.format(
                    "[%d/%d] %s %s from package %s is stopped and undeployed successfully. Duration: %s",
                    deploymentTask.getObjectNumber(),
                    deploymentTask.getAllObjectsSize(),
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    trackedObject.getSwcName(),
                    TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                ));
                return true;
            } else if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY && isNotFoundError(ex)) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                    "NOT_FOUND",
                    null
                );
            } else {
                throw ex;
            }
        }
    }

    /**
     * Polls iFlow state by technical name. Deploy finishes when deploy state is DEPLOYED and
     * semantic state is STARTED (success) or ERROR (failure, still audited as a deploy). Every
     * other state, including an iFlow still present during undeploy, goes to the timeout check
     * with both states in the message. Only a ClientIntegrationException whose direct cause is a
     * 404 is handled; deeper causes and other exceptions propagate to the polling loop.
     */
    private boolean checkDeploymentResult(DeploymentProcess process, DeploymentTask deploymentTask) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(deploymentTask.getAgent(), deploymentTask.getDeploymentTarget().runtime());
        String iFlowTechnicalName = deploymentTask.getDeploymentTarget().trackedObject().getName();

        try {
            DeployedArtifact deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, iFlowTechnicalName);
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY && deployedArtifactInfo.getDeployState().equals("DEPLOYED")) {
                // Fetched before the semantic state check because both terminal branches use its
                // deployedOn for the audit record.
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    iFlowTechnicalName,
                    deployedArtifactInfo.getId(),
                    requestContext
                );
                if (deployedArtifactInfo.getSemanticState().equals("STARTED")) {
                    createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        integrationContent.getDeployedOn()
                    );
                    process.incSuccessCount();
                    process.logProgress(String.format(
                        "[%d/%d] IFlow %s from package %s is deployed and started successfully (runtime: %s). Duration: %s",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                        deploymentTask.getObjectRuntime(),
                        TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                    ));
                    return true;
                } else if (deployedArtifactInfo.getSemanticState().equals("ERROR")) {
                    createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        integrationContent.getDeployedOn()
                    );
                    process.incFailedCount();
                    process.logProgress(String.format(
                        "[%d/%d] Couldn't start IFlow %s from package %s after deployment (runtime: %s). Click on `Error` status on Landscape overview page to see details or check object on target system",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                        deploymentTask.getObjectRuntime()
                    ));
                    return true;
                }
            }

            // Both deploy state and semantic state are passed so a timeout message shows where the
            // iFlow got stuck.
            if (!checkIfTimeoutElapsed(
                process,
                deploymentTask,
                "IFlow",
                buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                deployedArtifactInfo.getDeployState(),
                deployedArtifactInfo.getSemanticState()
            )) {
                return false;
            }
            return true;

        } catch (ClientIntegrationException ex) {

            // Unlike isNotFoundError, only the direct cause is inspected here, and server errors
            // are not treated as not found.
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.UNDEPLOY && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                createObjectVersionChangedByGarravan(
                    deploymentTask,
                    addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                    deploymentTask.getDeploymentProcessingDate()
                );
                process.incSuccessCount();
                process.logProgress(String.format(
                    "[%d/%d] IFlow %s from package %s is stopped and undeployed successfully. Duration: %s",
                    deploymentTask.getObjectNumber(),
                    deploymentTask.getAllObjectsSize(),
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                    TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                ));
                return true;
            } else if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    "IFlow",
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                    "NOT_FOUND",
                    null
                );
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sleeps just long enough that delay has passed since lastActionDate, and does nothing for a
     * null date or when the delay has already passed. With the last action 3.5 s ago and a 10 s
     * delay, it sleeps 6.5 s. On interruption the thread's interrupt flag is restored, so each
     * later Thread.sleep in the run throws at once and the waits after that return immediately.
     */
    private void waitIfNeeds(Date lastActionDate, long delay, TimeUnit timeUnit) {
        if (lastActionDate == null) {
            return;
        }
        Date currentDate = new Date();
        // The delay is converted to whole seconds and narrowed to int for DateUtils.addSeconds.
        Date nextPossibleActionDate = DateUtils.addSeconds(lastActionDate, (int) timeUnit.toSeconds(delay));
        if (nextPossibleActionDate.after(currentDate)) {
            long millisToWait = nextPossibleActionDate.getTime() - currentDate.getTime();
            try {
                Thread.sleep(millisToWait);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                log.warn("Waiting was interrupted", ex);
            }
        }
    }

    /**
     * Inserts one audit record attributed to executedBy at executedOn; the change type is DEPLOYED
     * for DEPLOY and UNDEPLOYED for any other operation, and the remaining fields come from the
     * tracked object.
     */
    private void createObjectVersionChangedByGarravan(DeploymentTask deploymentTask, String executedBy, Date executedOn) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan;
        if (deploymentTask.getOperation() == DEPLOY) {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                trackedObject.getOrganizationId(),
                trackedObject.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.DEPLOYED,
                trackedObject.getObjectType(),
                trackedObject.getName(),
                executedOn,
                executedBy
            );
        } else {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                trackedObject.getOrganizationId(),
                trackedObject.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.UNDEPLOYED,
                trackedObject.getObjectType(),
                trackedObject.getName(),
                executedOn,
                executedBy
            );
        }
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * Turns an existence lookup into control flow. Found on deploy throws
     * RuntimeArtifactAlreadyDeployedException; found on undeploy returns normally. Not found on
     * undeploy counts and logs a skip, then throws RuntimeArtifactNotDeployedException; not found
     * on deploy returns so deployment continues. Other ClientIntegrationException or
     * ApplicationException errors are rethrown, and exceptions of other types pass through
     * uncaught. The operation is read from the request, which is the same value each task carries.
     */
    private void checkDeployedArtifactPerOperation(
        String artifactName,
        DeploymentTask deploymentTask,
        DeploymentProcess process,
        RequestContext requestContext
    ) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();
        try {
            checkRuntimeArtifactPerType(artifactName, deploymentTask, process, requestContext);
            if (process.getRequest().getBusinessData().getOperation().equals(DeploymentRequestDto.Operation.DEPLOY)) {
                throw new RuntimeArtifactAlreadyDeployedException(String.format("Tracked object %s is already deployed", trackedObject.getName()));
            }
        } catch (ClientIntegrationException | ApplicationException ex) {
            if (process.getRequest().getBusinessData().getOperation().equals(DeploymentRequestDto.Operation.UNDEPLOY)) {
                if (isNotFoundError(ex)) {
                    String artifactLabel = trackedObjectType == CPI_IFLOW ? "IFlow" : trackedObjectType.getTitle();
                    String artifactNameForLog = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                    String logMessage = String.format(
                        "[%d/%d] Skipping %s %s from package %s because it is not deployed",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        artifactLabel,
                        artifactNameForLog,
                        trackedObject.getSwcName()
                    );
                    process.incSkippedCount();
                    process.logProgress(logMessage);
                    throw new RuntimeArtifactNotDeployedException();
                } else {
                    throw ex;
                }
            } else {
                if (isNotFoundError(ex)) {
                    log.debug("Runtime artifact {} not found during deploy check; continuing deployment flow", trackedObject.getName());
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * The lookup result is discarded; only whether the call throws matters to
     * checkDeployedArtifactPerOperation. iFlows are looked up by name, other types by name plus
     * resolved runtime artifact id.
     */
    private void checkRuntimeArtifactPerType(String artifactName, DeploymentTask deploymentTask, DeploymentProcess process, RequestContext requestContext) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();

        if (trackedObjectType == CPI_IFLOW) {
            cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, artifactName);
        } else {
            cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                artifactName,
                resolveRuntimeArtifactIdentifier(process, trackedObject, deploymentTask.getDeploymentTarget().runtime()),
                requestContext
            );
        }
    }

    /**
     * Replaces the whole edge id map each round. Unlike the initial build it keeps only artifacts
     * in STARTED, STARTING or ERROR state and skips runtimes that return null, so an artifact
     * outside those states drops out and its lookups fall back to the archive id. When two
     * runtimes report the same id, the first entry wins.
     */
    private void refreshNameToRuntimeArtifactId(DeploymentProcess process) {
        log.debug("refreshNameToRuntimeArtifactId: edgeRuntimes={}", process.getEdgeRuntimes());
        if (CollectionUtils.isEmpty(process.getEdgeRuntimes())) {
            return;
        }

        Map<String, String> refreshedNameToRuntimeArtifactId = process.getEdgeRuntimes().stream()
            .map(runtimeLocationId -> requestContextCreationService.createRequestContext(process.getAgent(), runtimeLocationId))
            .map(integrationContentWebApiClient::getAllIntegrationRuntimeArtifacts)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(this::isRelevantRuntimeState)
            .collect(Collectors.toMap(IntegrationContent::getId, IntegrationContent::getExternalId, (existing, replacement) -> existing));

        process.setNameToEdgeRuntimeArtifactId(refreshedNameToRuntimeArtifactId);
        log.debug("refresh completed: refreshedNameToRuntimeArtifactId size={}", refreshedNameToRuntimeArtifactId.size());
    }

    /**
     * Shows "name (displayed name)" only when the two differ, for example "OrderSync (Order
     * Sync)"; StringUtils.equals treats two nulls as equal.
     */
    private String buildArtifactNameForLog(DeploymentTarget deploymentTarget) {
        if (StringUtils.equals(deploymentTarget.trackedObject().getName(), deploymentTarget.trackedObject().getDisplayedName())) {
            return deploymentTarget.trackedObject().getName();
        }
        return String.format("%s (%s)", deploymentTarget.trackedObject().getName(), deploymentTarget.trackedObject().getDisplayedName());
    }

    /**
     * Produces the executedBy value for audit records, the user id followed by " from Garravan
     * Tool".
     */
    private String addFromGarravanToolPostfix(String userTechnicalName) {
        return String.format("%s %s", userTechnicalName, "from Garravan Tool");
    }

    /**
     * Walks the whole cause chain. A 404 at any level counts as not found, and so does a server
     * error whose body contains "ArtifactDetailAccessFailed"; a ClientIntegrationException
     * wrapping such a server error therefore returns true.
     */
    private boolean isNotFoundError(Exception exception) {
        for (Throwable currentThrowable = exception; currentThrowable != null; currentThrowable = currentThrowable.getCause()) {
            if (currentThrowable instanceof HttpClientErrorException.NotFound) {
                return true;
            }
            if (currentThrowable instanceof HttpServerErrorException httpServerErrorException) {
                String responseBody = httpServerErrorException.getResponseBodyAsString();
                log.debug("responseBody={}", responseBody);
                if (responseBody.contains("ArtifactDetailAccessFailed")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the distinct non-default runtimes among the targets, lists every artifact on each
     * one, drops those in STOPPING state and maps artifact id to external id. Both the map and the
     * runtime set are stored on the process: resolveRuntimeArtifactIdentifier reads the map, and
     * refreshNameToRuntimeArtifactId uses the set to rebuild it before each polling round.
     */
    private void enhanceProcessWithEdgeRuntimeArtifacts(
        DeploymentProcess process,
        List<DeploymentTarget> deploymentTargets
    ) {
        log.debug("enhanceProcessWithEdgeRuntimeArtifacts: start, deploymentTargetsCount={}", deploymentTargets.size());
        Agent agent = process.getAgent();

        Set<String> edgeRuntimes = deploymentTargets.stream()
            .map(DeploymentTarget::runtime)
            .filter(runtime -> isNonDefaultRuntimeLocationId(runtime, process.getAgent()))
            .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(edgeRuntimes)) {
            log.debug("No edge runtimes detected, skipping edge runtime artifact enrichment");
            return;
        }

        // If two runtimes report the same artifact id, the first entry found is kept.
        Map<String, String> nameToEdgeRuntimeArtifactId = edgeRuntimes.stream()
            .map(runtimeLocationId -> requestContextCreationService.createRequestContext(agent, runtimeLocationId))
            .map(integrationContentWebApiClient::getAllIntegrationRuntimeArtifacts)
            .flatMap(Collection::stream)
            .filter(this::isNotStopping)
            .collect(Collectors.toMap(IntegrationContent::getId, IntegrationContent::getExternalId, (existing, replacement) -> existing));
        process.setNameToEdgeRuntimeArtifactId(nameToEdgeRuntimeArtifactId);
        process.setEdgeRuntimes(edgeRuntimes);

        log.debug("enhanceProcessWithEdgeRuntimeArtifacts: completed, edgeRuntimes={}, artifactsMapped={}", edgeRuntimes, nameToEdgeRuntimeArtifactId.size());
    }

    /**
     * Blank ids and the cloud aliases are matched case-insensitively and count as default, while
     * the agent's own default id is compared case-sensitively. "default" yields false, and
     * "edge-1" yields false only when the agent's default is exactly "edge-1".
     */
    private boolean isNonDefaultRuntimeLocationId(String runtimeLocationId, Agent agent) {
        if (StringUtils.isBlank(runtimeLocationId)
            || runtimeLocationId.equalsIgnoreCase("Cloud Integration")
            || runtimeLocationId.equalsIgnoreCase("cloud-integration")
            || runtimeLocationId.equalsIgnoreCase("cloudintegration")
            || runtimeLocationId.equalsIgnoreCase("default")) {
            return false;
        }

        String agentDefaultRuntimeLocationId = agent.getDefaultRuntimeLocationId();
        return !Objects.equals(runtimeLocationId, agentDefaultRuntimeLocationId);
    }

    /**
     * iFlows always target the runtime stored on the iFlow itself. For undeploy every other object
     * targets the request runtime only. For deploy every other object targets the request runtime
     * plus the runtime of each parent iFlow: script S with parents A on edge E and B on the
     * default D, and request runtime D, gives S:D and S:E. Non-iFlow targets come first and iFlow
     * targets are appended.
     */
    private List<DeploymentTarget> buildInitialDeploymentTargets(
        List<TrackedObject> selectedTrackedObjects,
        RuntimeArtifactDependencies runtimeArtifactDependencies,
        DeploymentRequestDto deploymentRequestDto,
        Agent agent
    ) {
        List<TrackedObject> iFlowTrackedObjects = selectedTrackedObjects.stream()
            .filter(trackedObject -> trackedObject.getObjectType().equals(CPI_IFLOW))
            .toList();

        List<DeploymentTarget> iFlowDeploymentTargets = iFlowTrackedObjects.stream()
            .map(trackedObject -> new DeploymentTarget(
                trackedObject,
                resolveRuntimeLocationIdOrDefault(trackedObject.getDeserializedAdditionalData().getRuntimeLocationId(), agent)
            ))
            .toList();

        String userRuntimeLocationId = resolveRuntimeLocationIdOrDefault(deploymentRequestDto.getRuntimeLocationId(), agent);

        if (deploymentRequestDto.getOperation() == UNDEPLOY) {
            List<DeploymentTarget> undeployTargets = new ArrayList<>(
                selectedTrackedObjects.stream()
                    .filter(trackedObject -> !trackedObject.getObjectType().equals(CPI_IFLOW))
                    .map(trackedObject -> new DeploymentTarget(trackedObject, userRuntimeLocationId))
                    .toList()
            );
            undeployTargets.addAll(iFlowDeploymentTargets);
            return undeployTargets;
        }

        // Shared across the loop so an object listed twice in the selection still gets one target
        // per runtime.
        List<DeploymentTarget> deploymentTargets = new ArrayList<>();
        Set<String> existingKeys = new HashSet<>();

        for (TrackedObject selectedTrackedObject : selectedTrackedObjects) {
            if (selectedTrackedObject.getObjectType().equals(CPI_IFLOW)) {
                continue;
            }

            // Insertion-ordered with the request runtime first, so parent runtimes equal to it are
            // not repeated.
            Set<String> runtimeLocationIds = new LinkedHashSet<>();
            runtimeLocationIds.add(userRuntimeLocationId);

            Set<TrackedObject> parentIFlows = runtimeArtifactDependencies.parentsByTrackedObjectId().get(selectedTrackedObject.getId());
            if (parentIFlows != null) {
                for (TrackedObject parentTrackedObject : parentIFlows) {
                    String runtimeFromIFlow = resolveRuntimeLocationIdOrDefault(
                        parentTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId(),
                        agent
                    );
                    runtimeLocationIds.add(runtimeFromIFlow);
                }
            }

            for (String runtimeLocationId : runtimeLocationIds) {
                String key = buildDeploymentTargetKey(selectedTrackedObject.getId(), runtimeLocationId);
                if (existingKeys.add(key)) {
                    deploymentTargets.add(new DeploymentTarget(selectedTrackedObject, runtimeLocationId));
                }
            }
        }

        deploymentTargets.addAll(iFlowDeploymentTargets);

        return deploymentTargets;
    }

    /**
     * Collapses blank ids, cloud aliases and the agent's own id to the agent's default id, so
     * target keys built from different spellings of the default runtime still match.
     */
    private String resolveRuntimeLocationIdOrDefault(String runtimeLocationId, Agent agent) {
        return isNonDefaultRuntimeLocationId(runtimeLocationId, agent) ? runtimeLocationId : agent.getDefaultRuntimeLocationId();
    }

    /**
     * Edge runtimes use the id from the edge map when it holds a non-blank entry for the tracked
     * object's name; every other case, including a name missing from the map, falls back to the
     * archive id stored on the tracked object. The map is set whenever a processed target has a
     * non-default runtime, because executeDeployment runs the enhancement in that case.
     */
    private String resolveRuntimeArtifactIdentifier(DeploymentProcess process, TrackedObject trackedObject, String runtime) {
        if (isNonDefaultRuntimeLocationId(runtime, process.getAgent())) {
            String runtimeArtifactId = process.getNameToEdgeRuntimeArtifactId().get(trackedObject.getName());
            if (StringUtils.isNotBlank(runtimeArtifactId)) {
                return runtimeArtifactId;
            }
        }
        return trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
    }

    /**
     * Case-insensitive match on the three runtime states kept during refresh; a null status is not
     * kept.
     */
    private boolean isRelevantRuntimeState(IntegrationContent integrationContent) {
        String runtimeStatus = integrationContent.getStatus();
        return "STARTED".equalsIgnoreCase(runtimeStatus)
            || "STARTING".equalsIgnoreCase(runtimeStatus)
            || "ERROR".equalsIgnoreCase(runtimeStatus);
    }

    /**
     * A null status passes, since it is not equal to "STOPPING".
     */
    private boolean isNotStopping(IntegrationContent integrationContent) {
        return !"STOPPING".equalsIgnoreCase(integrationContent.getStatus());
    }

    /**
     * Format "id:runtime"; a null runtime produces "id:null", which still deduplicates
     * consistently.
     */
    private String buildDeploymentTargetKey(String trackedObjectId, String runtimeLocationId) {
        return trackedObjectId + ":" + runtimeLocationId;
    }

    /**
     * The caller's finished flag: on timeout it increments the timeout counter, logs the current
     * status and returns true; otherwise it returns false with no side effects. The runtime status
     * is appended to the message only when non-blank.
     */
    private boolean checkIfTimeoutElapsed(
        DeploymentProcess deploymentProcess,
        DeploymentTask deploymentTask,
        String artifactLabel,
        String artifactNameForLog,
        String packageName,
        String deployStatus,
        String runtimeStatus
    ) {
        if (deploymentTask.timeoutElapsed()) {
            deploymentProcess.incTimeoutElapsedCount();
            String statusPart;
            if (StringUtils.isNotBlank(runtimeStatus)) {
                statusPart = String.format("Current deploy status: %s, current runtime status: %s", deployStatus, runtimeStatus);
            } else {
                statusPart = String.format("Current deploy status: %s", deployStatus);
            }
            deploymentProcess.logProgress(String.format(
                "[%d/%d] Couldn't %s %s %s from package %s within specified timeout %s sec. %s",
                deploymentTask.getObjectNumber(),
                deploymentTask.getAllObjectsSize(),
                deploymentTask.getOperation() == DEPLOY ? "deploy and start" : "stop and undeploy",
                artifactLabel,
                artifactNameForLog,
                packageName,
                deploymentTask.getDeploymentTimeoutInSeconds(),
                statusPart
            ));
            return true;
        }
        return false;
    }


    /**
     * True as soon as any target runs on a runtime other than the agent's default or a cloud
     * alias.
     */
    private boolean shouldEnhanceWithEdgeRuntimeArtifacts(List<DeploymentTarget> deploymentTargets, Agent agent) {
        return deploymentTargets.stream()
            .anyMatch(deploymentTarget -> isNonDefaultRuntimeLocationId(deploymentTarget.runtime(), agent));
    }

    /**
     * One submitted request. Lombok's constructor takes the final fields in declaration order, so
     * allObjectsSize comes last after the timeout, matching the call in executeDeployment, and
     * setters exist only for the processing date and task id.
     */
    @Getter
    @Setter
    @RequiredArgsConstructor
    private static class DeploymentTask {

        private final int objectNumber;
        private final DeploymentTarget deploymentTarget;
        private final Agent agent;
        private final DeploymentRequestDto.Operation operation;
        private final int deploymentTimeoutInSeconds;
        /**
         * Set once the request is accepted; timeoutElapsed requires it, and every in-flight task
         * has it.
         */
        private Date deploymentProcessingDate;
        /**
         * Filled only for non-iFlow deploys; it stays null for iFlows and for undeploy.
         */
        private String taskId;
        private final int allObjectsSize;

        /**
         * True only when the current time is strictly after processing date plus timeout; with a
         * 300 s timeout it turns true just after 300 s have passed. Throws when called before
         * submission set the date.
         */
        public boolean timeoutElapsed() {
            if (deploymentProcessingDate == null) {
                throw new IllegalStateException("deploymentProcessingDate is null. This is wrong state in timeoutElapsed");
            }
            Date currentDate = new Date();
            Date endDateByTimeout = DateUtils.addSeconds(deploymentProcessingDate, deploymentTimeoutInSeconds);
            return endDateByTimeout.before(currentDate);
        }

        /**
         * Returns 0 before submission, so duration logging never fails on a task without a
         * processing date.
         */
        public long timePassedMillis() {
            if (deploymentProcessingDate == null) {
                return 0L;
            }
            return System.currentTimeMillis() - deploymentProcessingDate.getTime();
        }

        /**
         * A blank runtime is shown as "Cloud Integration" in progress messages.
         */
        public String getObjectRuntime() {
            if (StringUtils.isNotBlank(deploymentTarget.runtime())) {
                return deploymentTarget.runtime();
            }
            return "Cloud Integration";
        }
    }
}
