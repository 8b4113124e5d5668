/*
 * Polls alerts for monitoring consumers and turns them into requests for the alert-handling
 * routes. lookupAndProcessAlertsForAllAgentConsumers finds an agent's consumers and puts poll
 * requests on a hazelcast-seda queue. lookupAndProcessAlertsForConsumer checks the license,
 * collects alerts through lookupAlertsForConsumer and sends them on as a list to a direct route
 * with the consumer in a header. lookupAlertsForConsumer branches on the agent platform: PRO alert
 * retrieval, CPI metric thresholds or CPI message logs and failed deployments, and API Management
 * key map values. For CPI, the time lower bounds come from the newest stored alert of each type,
 * or from the consumer's saved window for metric consumers. prepareHandleAlertRequests attaches
 * the consumer's enabled rules, and checkIfAlertAlreadyExists rejects a CPI message alert that is
 * already stored.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdRule;
import com.garravan.irt.common.model.supporttool.ThresholdStrategy;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.request.PollAlertsByConsumerRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiRuntimeArtifactReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ProReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.integration.pi.AlertRetrieveClient;
import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AlertProcessingService {

    /**
     * Page size for each message processing log request; it is also the step by which the skip
     * offset grows between pages.
     */
    private static final int MAX_MPL_ALERTS_COUNT_TO_FETCH_PER_ITERATION = 1000;

    LicenseService licenseService;
    RequestContextCreationService requestContextCreationService;
    ConsumerMapper consumerMapper;
    RuleDao ruleDao;
    AlertDao alertDao;
    CpiAlertMetadataDao cpiAlertMetadataDao;
    MetricMapper metricMapper;
    ExternalIntegrationDao externalIntegrationDao;
    AlertRetrieveClient alertRetrieveClient;
    MessageProcessingLogClient messageProcessingLogClient;
    CpiRuntimeArtifactService cpiRuntimeArtifactService;
    KeyMapEntriesClient keyMapEntriesClient;
    ProducerTemplate producerTemplate;

    /**
     * Checks the licensed system count, then searches the consumers of this agent's organization
     * and agent id, and queues the poll requests built from them.
     */
    public void lookupAndProcessAlertsForAllAgentConsumers(Agent agent) {
        log.debug("lookupAndProcessAlertsForAllAgentConsumers(Agent agent): {}", agent);

        licenseService.validateNumberOfSystemsForMonitoring(agent.getOrganizationId(), false);

        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(agent.getOrganizationId());
        consumerSearchCriteria.setAgentId(agent.getId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);

        // An empty result is only logged; PollAlertsByConsumerRequest.create is still called with
        // the empty or null list.
        if (CollectionUtils.isEmpty(consumers)) {
            log.debug("Consumers were not found for agent {}, organizationId: {}", agent.getSystemId(), agent.getOrganizationId());
        }

        // Each request goes to the named hazelcast-seda queue; transferExchange=true sends the
        // whole Camel exchange rather than just the body.
        PollAlertsByConsumerRequest.create(agent, consumers).forEach(pollAlertsByConsumerRequest ->
            producerTemplate.sendBody(
                "hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?transferExchange=true",
                pollAlertsByConsumerRequest
            )
        );
    }

    /**
     * Validates both the license end date and the system count before polling, then hands the
     * found alerts to the direct route as a one-way (InOnly) message with the consumer under the
     * "consumer" header. The return value is the number of alerts found; CollectionUtils.size
     * gives 0 for null.
     */
    public int lookupAndProcessAlertsForConsumer(Consumer consumer) {
        log.debug("lookupAndProcessAlertsForConsumer(Consumer consumer): {}", consumer);

        licenseService.validateMonitoringLicenseEndDate(consumer.getOrganizationId(), false);
        licenseService.validateNumberOfSystemsForMonitoring(consumer.getOrganizationId(), false);

        List<ReceivedAlert> foundAlerts = lookupAlertsForConsumer(new PollAlertsByConsumerRequest(consumer));

        producerTemplate.sendBodyAndHeader(
            "direct:prepareAndSendHandleAlertRequests",
            ExchangePattern.InOnly,
            foundAlerts,
            "consumer",
            consumer
        );

        return CollectionUtils.size(foundAlerts);
    }

    /**
     * Returns a mutable list that may be empty; the early returns and the default branch all yield
     * the same list, so callers never get null from this method.
     */
    public List<ReceivedAlert> lookupAlertsForConsumer(PollAlertsByConsumerRequest pollAlertsByConsumerRequest) {

        log.debug("#lookupAlertsForConsumer(PollAlertsByConsumerRequest pollAlertsByConsumerRequest): {}", pollAlertsByConsumerRequest);

        // Fixed to false and passed to the DAO lookups in the CPI branch.
        boolean batchMode = false;

        Consumer consumer = pollAlertsByConsumerRequest.getConsumer();
        List<ReceivedAlert> foundAlerts = new ArrayList<>();

        switch (consumer.getAgent().getPlatform()) {
            // Connection properties come from the agent and alerts are requested by consumer name.
            // Each retrieved entry is wrapped on its own, so an entry that fails to convert is
            // logged with its metadata and skipped without dropping the others.
            case PRO -> {
                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(consumer.getAgent());
                List<SingleAlertsInformationType> retrievedAlerts = alertRetrieveClient.getAlerts(connectionProperties, consumer.getName());
                if (CollectionUtils.isEmpty(retrievedAlerts)) {
                    return foundAlerts;
                }
                retrievedAlerts.forEach(retrievedAlert -> {
                    try {
                        foundAlerts.add(new ProReceivedAlert(retrievedAlert));
                    } catch (Exception ex) {
                        log.error(
                            String.format(
                                "Error occurred while processing retrieved PRO alert for consumer '%s' of agent '%s'. Organization: %s. " +
                                    "Couldn't create ProReceivedAlert entry from metadata:\n" +
                                    "%s\n" +
                                    "Original error: %s",
                                consumer.getName(), consumer.getAgent().getSystemId(), consumer.getOrganizationId(),
                                retrievedAlert,
                                ExceptionUtils.getRootCause(ex)
                            ), ex);
                    }
                });

            }
            // Metric consumers evaluate a time window: the right bound is now, and the left bound
            // is 1 ms after the previous right bound, so consecutive polls never share an instant.
            // Example: a previous right bound of 10:00:00.000 gives a left bound of 10:00:00.001.
            // The first poll has no saved bound and looks back one hour.
            case CPI -> {
                if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                    List<ThresholdRule> thresholdRules =
                        consumer.getDeserializedAdditionalData().getThresholdRules();
                    Date rightBoundDate = new Date();
                    Date leftBoundDate;
                    if (consumer.getDeserializedAdditionalData().getLastRightBoundDate() != null) {
                        leftBoundDate = DateUtils.addMilliseconds(
                            consumer.getDeserializedAdditionalData().getLastRightBoundDate(), 1
                        );
                    } else {
                        leftBoundDate = DateUtils.addHours(rightBoundDate, -1);
                    }

                    // The new right bound is saved before any metric is read, so if rule
                    // evaluation later throws, the next poll still starts after this window and
                    // these metrics are not evaluated again.
                    consumer.getDeserializedAdditionalData().setLastRightBoundDate(rightBoundDate);
                    consumer.serializeAdditionalData();
                    consumerMapper.update(consumer);

                    // For each threshold rule, metrics of its spec collected for this agent inside
                    // the window are loaded, and only the values that satisfy the rule are kept as
                    // DTOs.
                    for (ThresholdRule thresholdRule : thresholdRules) {
                        MetricSpec metricSpec = metricMapper.getMetricSpecById(thresholdRule.getMetricSpecId());
                        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(consumer.getOrganizationId());
                        metricSearchCriteria.setAgentId(consumer.getAgentId());
                        metricSearchCriteria.setFromDate(leftBoundDate);
                        metricSearchCriteria.setToDate(rightBoundDate);
                        metricSearchCriteria.setMetricSpecId(thresholdRule.getMetricSpecId());
                        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchCriteria);

                        List<MetricAlertMetadata.MetricDto> metricDtoList = new ArrayList<>();
                        for (Metric metric : metrics) {
                            if (thresholdRule.isValueSatisfyToRule(metric.getMetricValue())) {
                                metricDtoList.add(new MetricAlertMetadata.MetricDto(
                                    metric.getId(), metric.getCollectedAt(), metric.getMetricValue(), metric.getNodeName()
                                ));
                            }
                        }

                        // A rule with no matching value adds no alert.
                        if (CollectionUtils.isEmpty(metricDtoList)) {
                            log.debug("All metric values are normal for Threshold Rule {}", thresholdRule);
                            continue;
                        }

                        // ALERT_PER_METRIC makes one alert per matching metric, while
                        // ALERT_PER_SUPPORT_TOOL_INTERVAL makes a single alert carrying all of
                        // them. Example: three matching metrics give three alerts in the first
                        // case and one in the second. Any other strategy throws and ends the whole
                        // poll, after the window has already been saved.
                        if (ThresholdStrategy.ALERT_PER_METRIC.equals(thresholdRule.getStrategy())) {
                            for (MetricAlertMetadata.MetricDto metricDto : metricDtoList) {
                                foundAlerts.add(new CpiMetricReceivedAlert(
                                    Collections.singletonList(metricDto),
                                    metricSpec.getId(),
                                    metricSpec.getMetricType(),
                                    thresholdRule.getOperator(),
                                    thresholdRule.getThresholdValue()
                                ));
                            }
                        } else if (ThresholdStrategy.ALERT_PER_SUPPORT_TOOL_INTERVAL.equals(thresholdRule.getStrategy())) {
                            foundAlerts.add(new CpiMetricReceivedAlert(
                                metricDtoList,
                                metricSpec.getId(),
                                metricSpec.getMetricType(),
                                thresholdRule.getOperator(),
                                thresholdRule.getThresholdValue()
                            ));
                        } else {
                            throw new ApplicationException(String.format("Unexpected Threshold Strategy: %s", thresholdRule.getStrategy()));
                        }
                    }
                } else {
                    // Non-metric CPI consumers collect message processing log entries newer than
                    // the latest stored message alert, plus runtime artifacts from the consumer's
                    // runtime location.
                    List<MessageProcessingLog> mplEntries = fetchMplAlertsByConsumerCondition(consumer, batchMode);
                    List<IntegrationContent> allRuntimeArtifacts = cpiRuntimeArtifactService.getAllRuntimeArtifacts(
                        consumer.getDeserializedAdditionalData().getRuntimeLocationId(),
                        consumer.getAgent()
                    );

                    // Maps artifact id to artifact so each log entry can be joined with its flow
                    // by integration flow name; a name with no artifact gives null for that alert.
                    Map<String, IntegrationContent> iflowTechnicalNameToRuntimeArtifactMap =
                        Utils.buildMapFromList(allRuntimeArtifacts, IntegrationContent::getId, IntegrationContent::getSelf);

                    // Keeps artifacts in ERROR status deployed strictly after the newest stored
                    // scenario alert, or after five days ago when none exists. ListUtils.select
                    // returns a new list, so allRuntimeArtifacts is left unchanged.
                    Date maxCpiScenarioAlertTime = getMaxAlertTime(consumer, AlertType.CPI_SCENARIO_ALERT, batchMode);
                    List<IntegrationContent> runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate =
                        ListUtils.select(allRuntimeArtifacts,
                            runtimeArtifact -> "ERROR".equals(runtimeArtifact.getStatus())
                                && runtimeArtifact.getDeployedOn().after(maxCpiScenarioAlertTime)
                        );
                    // Every fetched log entry becomes an alert; duplicates are caught later by
                    // checkIfAlertAlreadyExists.
                    mplEntries.forEach(mplEntry -> foundAlerts.add(new CpiMplReceivedAlert(
                        mplEntry,
                        iflowTechnicalNameToRuntimeArtifactMap.get(mplEntry.getIntegrationFlowName())
                    )));

                    // Filters the selected list in place, leaving only artifacts of type
                    // INTEGRATION_FLOW to become deployment alerts.
                    CollectionUtils.filter(
                        runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate,
                        runtimeArtifact -> "INTEGRATION_FLOW".equals(runtimeArtifact.getType())
                    );

                    log.debug(
                        "{} failed integration flow objects which have deployment date greater than {} are found for consumer {}",
                        runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate.size(),
                        maxCpiScenarioAlertTime,
                        consumer.getName()
                    );
                    runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate.forEach(runtimeArtifactWithErrorStatus ->
                        foundAlerts.add(new CpiRuntimeArtifactReceivedAlert(runtimeArtifactWithErrorStatus))
                    );
                }
            }
            // Two separate request contexts are created from the agent: one to list the key map
            // names and one to read the entries of the error map.
            case API_MANAGEMENT -> {
                List<String> keyMapEntries = keyMapEntriesClient.getKeyMapEntries(
                    requestContextCreationService.createRequestContext(consumer.getAgent())
                );

                if (CollectionUtils.isEmpty(keyMapEntries)) {
                    log.debug(String.format("Key map entries were not found on agent %s.", consumer.getAgent().getSystemId()));
                    return foundAlerts;
                }
                // Alerts for API Management are read only from the key map named garravanIrtErrorKVM.
                // If the agent has no such map, the poll returns no alerts.
                if (!keyMapEntries.contains("garravanIrtErrorKVM")) {
                    log.debug(String.format("Key map entry %s wasn't found on agent %s .",
                        "garravanIrtErrorKVM", consumer.getAgent().getSystemId()
                    ));
                    return foundAlerts;
                }

                // Entries are read only from the error map checked above.
                List<KeyMapEntryValue> keyMapEntryValues = keyMapEntriesClient.getKeyMapEntryValues(
                    "garravanIrtErrorKVM",
                    requestContextCreationService.createRequestContext(consumer.getAgent())
                );
                log.debug("{} key map entry values are found for consumer {}", keyMapEntryValues.size(), consumer.getName());
                // Each entry's value string is parsed; an entry for which createFromString returns
                // null is skipped rather than failing the poll.
                keyMapEntryValues.forEach(keyMapEntryValue -> {
                    ApiManagementReceivedAlert.Value valueObject = ApiManagementReceivedAlert.Value.createFromString(keyMapEntryValue.getValue());
                    if (valueObject != null) {
                        foundAlerts.add(new ApiManagementReceivedAlert(keyMapEntryValue, valueObject));
                    }
                });
            }
            // Any other platform is only logged, and the empty list is returned.
            default -> {
                log.error(String.format("Unexpected platform: %s", consumer.getAgent().getPlatform()));
            }
        }
        return foundAlerts;
    }

    /**
     * Pages through message processing logs newer than the latest stored message alert, using the
     * consumer's condition as the filter. Paging stops at the first empty page, or as soon as the
     * pages fetched so far hold more than one distinct logEnd. It goes on only while every entry
     * shares a single logEnd. Example: page 1 has 1000 entries all ending at T, so skip becomes
     * 1000; page 2 holds T and T2, so the loop stops with 2000 entries.
     */
    private List<MessageProcessingLog> fetchMplAlertsByConsumerCondition(Consumer consumer, boolean batchMode) {
        Date maxCpiMessageAlertTime = getMaxAlertTime(consumer, AlertType.CPI_MESSAGE_ALERT, batchMode);

        log.debug("Trying to fetch MPL alerts for agent {} using consumer {} (id: {}), left bound date: {}, filter {}",
            consumer.getAgent().getSystemId(),
            consumer.getName(),
            consumer.getId(),
            maxCpiMessageAlertTime,
            consumer.getDeserializedAdditionalData().getConditionIfItIsNotMetricConsumer(consumer.getConsumerType())
        );

        // Collects every page in fetch order; entries from all iterations are returned together.
        List<MessageProcessingLog> mplEntries = new ArrayList<>();

        Set<Date> uniqueLogEndDates = new HashSet<>();
        int top = MAX_MPL_ALERTS_COUNT_TO_FETCH_PER_ITERATION;
        int skip = 0;
        int iterationNumber = 0;
        // Built once and reused for every page.
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            consumer.getAgent(),
            consumer.getDeserializedAdditionalData().getRuntimeLocationId()
        );
        while (true) {
            iterationNumber++;
            List<MessageProcessingLog> mplsFoundOnCurrentIteration =
                messageProcessingLogClient.getMessageProcessingLogsByFilter(
                    requestContext,
                    top,
                    skip,
                    consumer.getDeserializedAdditionalData().getConditionIfItIsNotMetricConsumer(consumer.getConsumerType()),
                    maxCpiMessageAlertTime,
                    true
                );

            if (mplsFoundOnCurrentIteration.isEmpty()) {
                log.trace("Iteration {}: no MPLs found", iterationNumber);
                break;
            }

            // The set accumulates across iterations and is never cleared, so one differing logEnd
            // on any page ends the loop.
            uniqueLogEndDates.addAll(mplsFoundOnCurrentIteration.stream().map(MessageProcessingLog::getLogEnd).collect(Collectors.toSet()));
            mplEntries.addAll(mplsFoundOnCurrentIteration);

            // A non-empty page always adds at least one date, so a size other than 1 here means
            // two or more distinct dates.
            if (uniqueLogEndDates.size() != 1) {
                log.trace("Iteration {}: more than 1 unique logEnd dates were detected", iterationNumber);
                break;
            } else {
                // here uniqueLogEndDates.size() == 1

                log.debug(
                    "Iteration {}: fetched {} MPLs have the same logEnd, trying to fetch next {} MPLs and check again",
                    iterationNumber, mplEntries.size(), top
                );

                // Advances past the page just read, so the next request starts at the following
                // 1000 entries.
                skip += top;
            }
        }

        log.debug("{} MPLs are found for consumer {}", mplEntries.size(), consumer.getName());
        return mplEntries;
    }

    /**
     * Rules are loaded once and the same sorted list is given to every request, so all alerts of
     * one poll use the same rule set; an empty foundAlerts list gives an empty result.
     */
    public List<HandleAlertRequest> prepareHandleAlertRequests(List<ReceivedAlert> foundAlerts, Consumer consumer) {
        log.debug(
            "#prepareHandleAlertRequests(List<AlertMetadata> foundAlerts, Consumer consumer): size of found alerts: {}, {}",
            foundAlerts.size(), consumer
        );

        List<Rule> rules = searchAndSortRules(consumer);

        List<HandleAlertRequest> handleAlertRequests = new ArrayList<>();

        foundAlerts.forEach(foundAlert -> handleAlertRequests.add(new HandleAlertRequest(foundAlert, consumer, rules)));

        return handleAlertRequests;
    }

    /**
     * Only CPI message alerts are checked; every other alert type returns without a lookup. A
     * stored record with the same consumer id, message GUID and alert time makes this throw
     * AlertAlreadyExistsException, which is how duplicates are rejected.
     */
    public void checkIfAlertAlreadyExists(HandleAlertRequest handleAlertRequest) {
        boolean batchMode = false;

        if (handleAlertRequest.getReceivedAlert().getType() != ReceivedAlert.ReceivedAlertType.CPI_MPL_ALERT) {
            return;
        }

        CpiMplReceivedAlert cpiMplReceivedAlert = (CpiMplReceivedAlert) handleAlertRequest.getReceivedAlert();
        boolean exists = cpiAlertMetadataDao.isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(
            handleAlertRequest.getConsumer().getId(),
            cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(),
            cpiMplReceivedAlert.getAlertTime(),
            batchMode
        );
        if (exists) {
            throw new AlertAlreadyExistsException();
        }
    }

    /**
     * Loads the consumer's enabled rules within its organization, without the test XML field, and
     * sorts them by ascending step number. When there are none, a new mutable empty list is
     * returned instead of the DAO result.
     */
    private List<Rule> searchAndSortRules(Consumer consumer) {
        boolean batchMode = false;
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(consumer.getOrganizationId());
        ruleSearchCriteria.setConsumerId(consumer.getId());
        ruleSearchCriteria.setEnabled(true);
        List<Rule> rules = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(rules)) {
            log.warn("Consumer {} doesn't have any rules", consumer.getName());
            return new ArrayList<>();
        }

        rules.sort(Comparator.comparing(Rule::getStepNum));
        return rules;
    }

    /**
     * Gives the newest stored alert time for this consumer and alert type. With no stored alert it
     * falls back to five days before now, so a first poll at noon on day 10 looks back to noon on
     * day 5.
     */
    private Date getMaxAlertTime(Consumer consumer, AlertType alertType, boolean batchMode) {
        Date maxAlertTime = alertDao.getMaxAlertTimeByConsumerIdAndAlertType(consumer.getId(), alertType, batchMode);
        if (maxAlertTime == null) {
            maxAlertTime = DateUtils.addDays(new Date(), -5);
        }
        return maxAlertTime;
    }
}
