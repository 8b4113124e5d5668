/*
 * Turns an agent's message processing logs into stored statistics per time unit and interval, and
 * records time gaps where logs could not be covered. processMplStatisticsPerAgent is the entry
 * point. It loads the agent's config and takes the path a config with a last processing date
 * selects: an incremental update for the window since that date, or a full initialization
 * otherwise. Each path runs first for the agent's own context (a null runtime location) and then
 * once per runtime location id. Each run counts the matching logs, caps the count at fetchLimit,
 * fetches the logs in batches and aggregates them into statistics. Those statistics are inserted,
 * or merged with stored rows. Finally, the captured end time is saved as the next run's last
 * processing date.
 */
package com.garravan.irt.cpimessagestatistics.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsConfigDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsGapDao;
import com.garravan.irt.cpimessagestatistics.domain.concurrency.MplRetrievalExecutor;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplAccumulator;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplStatisticsConverter;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplStatisticsCreator;
import com.garravan.irt.cpimessagestatistics.exception.MplException;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MplStatisticsProcessor {
    /**
     * Time units that storeOrUpdateMplStatistics always visits, even when none of their fetched
     * statistics is an update candidate, so that plain inserts for every unit still reach
     * mergeOrPersistStatistics.
     */
    private static final List<TimeUnit> AVAILABLE_TIME_UNITS = Arrays.asList(TimeUnit.HOURLY, TimeUnit.DAILY, TimeUnit.WEEKLY, TimeUnit.MONTHLY, TimeUnit.YEARLY);
    /**
     * Number of iflow names sent to one lookup of stored statistics.
     */
    private static final int IFLOWS_BATCH_SIZE = 100000;
    /**
     * When the stored statistics gathered across iflow batches reach this many, they are merged
     * early with the current batch's fetched statistics, before the per-unit final merge.
     */
    private static final int STATISTICS_BATCH_SIZE = 100000;

    /**
     * Performs the batched log retrieval and returns one result per batch in a queue, which every
     * aggregation step below reads.
     */
    private final MplRetrievalExecutor mplRetrievalExecutor;

    /**
     * Upper bound on logs fetched per context and run; a larger count is clamped to it and a time
     * gap is recorded.
     */
    @Value("${irt.cpi-message-statistics.fetch-limit}")
    private int fetchLimit;
    private final MplStatisticsConfigDao mplStatisticsConfigDao;
    private final MplStatisticsGapDao mplStatisticsGapDao;
    private final MplStatisticsDao mplStatisticsDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;

    /**
     * All DAO writes for the default context and for every runtime location happen inside this
     * single transaction.
     */
    @Transactional
    public void processMplStatisticsPerAgent(Agent agent, boolean batchMode) throws ExecutionException, InterruptedException {
        log.debug("#processMplStatisticsPerAgent: agent={}, batchMode={}", agent, batchMode);
        MplStatisticsConfig mplStatisticsConfig = mplStatisticsConfigDao.retrieveMplStatsConfigByAgentId(agent.getId(), batchMode);
        // Captured once, in UTC, so that every context in this run shares the same upper bound and
        // the stored last processing date matches it exactly. The scheduled filter's window is
        // half-open, so the next run starts here without overlap.
        LocalDateTime endDateVerbose = LocalDateTime.now(Clock.systemUTC());
        // Yields an empty list when the agent has no edge integration cell settings, so only the
        // default context is processed.
        List<String> runtimeLocationIds = Optional.ofNullable(agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings())
            .map(
                edgeIntegrationCellSettings -> edgeIntegrationCellSettings.stream()
                    .map(Agent.EdgeIntegrationCellSettings::getRuntimeLocationId)
                    .collect(Collectors.toList())
            )
            .orElse(Collections.emptyList());
        // Equivalent to a non-null config with a non-null last processing date. The second check
        // runs only when the config exists, so it cannot dereference null. A missing config or a
        // missing date means the agent is initialized from scratch.
        if (!Optional.ofNullable(mplStatisticsConfig).isEmpty()
            && !Optional.ofNullable(mplStatisticsConfig.getLastProcessingDate()).isEmpty()) {
            log.debug("proceed to execute scheduled update, agent: {}", agent.getSystemId());
            executeScheduledUpdate(mplStatisticsConfig, endDateVerbose, agent, runtimeLocationIds, batchMode);
            return;
        }
        log.debug("proceed to initialize mpl statistics overview, agent: {}", agent.getSystemId());
        initializeMplStatistics(endDateVerbose, agent, runtimeLocationIds, batchMode);
    }

    private void executeScheduledUpdate(
        MplStatisticsConfig mplStatisticsConfig,
        LocalDateTime endDateVerbose,
        Agent agent,
        List<String> runtimeLocationIds,
        boolean batchMode
    ) throws ExecutionException, InterruptedException {
        log.debug("#executeScheduledUpdate: mplStatisticsConfig={}, endDateVerbose={}, agent={}", mplStatisticsConfig, endDateVerbose, agent);
        // The default context runs before the runtime locations. Each call reads its window start
        // from the same config object loaded at the entry point.
        collectMplStatsForScheduledUpdate(mplStatisticsConfig, endDateVerbose, agent, batchMode);
        for (String runtimeLocationId : runtimeLocationIds) {
            collectMplStatsForScheduledUpdate(mplStatisticsConfig, endDateVerbose, agent, runtimeLocationId, batchMode);
        }
    }

    private void collectMplStatsForScheduledUpdate(
        MplStatisticsConfig mplStatisticsConfig,
        LocalDateTime endDateVerbose,
        Agent agent,
        boolean batchMode
    ) throws ExecutionException, InterruptedException {
        // Delegates with a null runtime location id. The same null is passed to request context
        // creation and stored as the runtime of gaps and statistics.
        collectMplStatsForScheduledUpdate(mplStatisticsConfig, endDateVerbose, agent, null, batchMode);
    }

    private void collectMplStatsForScheduledUpdate(
        MplStatisticsConfig mplStatisticsConfig,
        LocalDateTime endDateVerbose,
        Agent agent,
        String runtimeLocationId,
        boolean batchMode
    ) throws ExecutionException, InterruptedException {
        log.debug(
            "#collectMplStatsForScheduledUpdate: mplStatisticsConfig={}, endDateVerbose={}, agent={}, runtimeLocationId={}",
            mplStatisticsConfig,
            endDateVerbose,
            agent,
            runtimeLocationId
        );
        // The stored last processing date is a LocalDateTime interpreted as UTC, matching how
        // endDateVerbose was captured.
        Date lastProcessingDate = Date.from(mplStatisticsConfig.getLastProcessingDate().toInstant(ZoneOffset.UTC));
        // Selects logs in the six terminal statuses whose LogEnd lies in the half-open window from
        // the last processing date up to the run's end. If the last run ended at 10:00 and this
        // one at 11:00, a log ending at 10:00 is counted now, and one ending exactly at 11:00 is
        // left for the next run.
        String filter = String.format("(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY') and (LogEnd ge datetime'%s') and (LogEnd lt datetime'%s')",
            MplStatisticsConstants.DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL.format(lastProcessingDate),
            MplStatisticsConstants.DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL.format(Date.from(endDateVerbose.toInstant(ZoneOffset.UTC)))
        );
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        // The count is requested first so the executor knows how many logs to fetch in batches.
        int countOfMessageProcessingLogs = messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(
            requestContext,
            filter
        );
        boolean exceededFetchLimit = false;
        // Clamps the amount to fetch. For example, fetchLimit 50000 and a count of 80000 fetch
        // 50000 logs and flag the run, so setTimeGaps records an uncovered range.
        if (countOfMessageProcessingLogs > fetchLimit) {
            exceededFetchLimit = true;
            countOfMessageProcessingLogs = fetchLimit;
        }
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults = mplRetrievalExecutor.fetchMessageProcessingLogsInBatches(
            filter,
            countOfMessageProcessingLogs,
            requestContext
        );
        // With nothing fetched, the method returns before any gap, statistics or date write. In
        // that case this call does not advance the last processing date.
        if (CollectionUtils.isEmpty(mplRetrievalExecutionResults)) {
            log.debug(String.format("there are no new mpls agent %s", agent.getSystemId()));
            return;
        }
        log.debug(
            "total mpls fetched from CPI count: {} ,agent: {}",
            mplRetrievalExecutionResults.stream().mapToLong(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().size()).sum(),
            agent.getSystemId()
        );
        // Zoning at UTC and converting back leaves the wall-clock value unchanged. The result is
        // the lower bound for gap checks and update-candidate selection.
        LocalDateTime lastProcessingDateVerbose = mplStatisticsConfig.getLastProcessingDate().atZone(ZoneId.of("UTC")).toLocalDateTime();
        // Gaps are inserted before statistics are stored and before the last processing date is
        // moved to endDateVerbose.
        setTimeGaps(
            mplRetrievalExecutionResults,
            mplStatisticsConfig,
            lastProcessingDateVerbose,
            endDateVerbose,
            agent,
            runtimeLocationId,
            exceededFetchLimit,
            batchMode
        );
        storeOrUpdateMplStatistics(mplRetrievalExecutionResults, lastProcessingDateVerbose, agent, runtimeLocationId, batchMode);
        // Called once per context that fetched logs, so with several runtime locations the same
        // end date may be written more than once.
        updateLastProcessingDate(endDateVerbose, agent.getId(), batchMode);
        log.debug("mpl statistics were successfully updated agent : {}", agent.getSystemId());
    }

    /**
     * Records up to two independent gaps. The first applies when the fetch limit was hit: it runs
     * from the last processing date to the oldest fetched LogEnd, and its end stays unset if no
     * LogEnd was found. The second applies when the last run is more than one month before
     * currentTime: it spans the whole window. For example, a last run 40 days ago gives a gap from
     * then to now, while 20 days ago gives none. Both gaps can be recorded in one run.
     */
    private void setTimeGaps(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
        MplStatisticsConfig mplStatisticsConfig,
        LocalDateTime lastProcessingDate,
        LocalDateTime currentTime,
        Agent agent,
        String runtime,
        boolean exceededFetchLimit,
        boolean batchMode
    ) {
        List<MplStatisticsGap> mplStatisticsGaps = new ArrayList<>();
        if (exceededFetchLimit) {
            MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
            mplStatisticsGap.setDateFrom(mplStatisticsConfig.getLastProcessingDate());
            mplStatisticsGap.setAgentId(agent.getId());
            Date oldestLogEndDate = findOldestLogEndDate(mplRetrievalExecutionResults);
            if (oldestLogEndDate != null) {
                mplStatisticsGap.setDateTo(LocalDateTime.ofInstant(
                    oldestLogEndDate.toInstant(), ZoneId.of("UTC"))
                );
            }
            mplStatisticsGap.setRuntime(runtime);
            mplStatisticsGaps.add(mplStatisticsGap);
        }
        LocalDateTime oneMonthAgoOfCurrentTime = currentTime.minusMonths(1);
        if (lastProcessingDate.isBefore(oneMonthAgoOfCurrentTime)) {
            MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
            mplStatisticsGap.setDateFrom(lastProcessingDate);
            mplStatisticsGap.setDateTo(currentTime);
            mplStatisticsGap.setAgentId(agent.getId());
            mplStatisticsGap.setRuntime(runtime);
            mplStatisticsGaps.add(mplStatisticsGap);
        }
        int sizeOfMplStatisticsGaps = CollectionUtils.isNotEmpty(mplStatisticsGaps) ? mplStatisticsGaps.size() : 0;
        log.debug(
            "time gaps that were persisted, number of gaps: {} ,agent={}",
            sizeOfMplStatisticsGaps,
            agent.getSystemId()
        );
        if (CollectionUtils.isNotEmpty(mplStatisticsGaps)) {
            // Each gap is inserted with its own DAO call.
            mplStatisticsGaps.forEach(mplStatisticsGap -> mplStatisticsGapDao.insert(mplStatisticsGap, batchMode));
        }
    }

    /**
     * Unlike the scheduled path, the last processing date is written once after all contexts. It
     * is written even when every context found zero logs, so the next call takes the scheduled
     * path.
     */
    private void initializeMplStatistics(LocalDateTime endTimeVerbose, Agent agent, List<String> runtimeLocationIds, boolean batchMode) throws ExecutionException, InterruptedException {
        collectMplStats(endTimeVerbose, agent, batchMode);
        for (String runtimeLocationId : runtimeLocationIds) {
            collectMplStats(endTimeVerbose, runtimeLocationId, agent, batchMode);
        }
        updateLastProcessingDate(endTimeVerbose, agent.getId(), batchMode);
    }

    private void collectMplStats(LocalDateTime endTimeVerbose, Agent agent, boolean batchMode) throws ExecutionException, InterruptedException {
        collectMplStats(endTimeVerbose, null, agent, batchMode);
    }

    /**
     * Initialization has no LogEnd bound; the count covers every log the service holds in the six
     * terminal statuses for this context.
     */
    private void collectMplStats(LocalDateTime endTimeVerbose, String runtimeLocationId, Agent agent, boolean batchMode) throws ExecutionException, InterruptedException {
        log.debug("#collectMplStats: endTimeVerbose={}, runtimeLocationId={}, agent={}", endTimeVerbose, runtimeLocationId, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        int countOfMessageProcessingLogs = messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(
            requestContext, "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')"
        );
        // A zero count only logs an error and returns. The other runtime locations are still
        // processed, and the last processing date is still set.
        if (countOfMessageProcessingLogs == 0) {
            log.error(String.format("no available messages for cpi agent %s", agent.getSystemId()));
            return;
        }
        boolean containsTimeGaps = false;
        // Clamps to fetchLimit and remembers that older logs fall outside what is fetched, so a
        // gap is stored below.
        if (countOfMessageProcessingLogs > fetchLimit) {
            log.debug(String.format("retrieval operation processed at %s found %d messages that exceeds the fetch limit %d, older messages will be skipped",
                endTimeVerbose, countOfMessageProcessingLogs, fetchLimit));
            containsTimeGaps = true;
            countOfMessageProcessingLogs = fetchLimit;
        }
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults = mplRetrievalExecutor.fetchMessageProcessingLogsInBatches(
            "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')", countOfMessageProcessingLogs, requestContext
        );
        // A positive count with no fetched results fails the initialization with an exception,
        // whereas the scheduled path just returns in that case.
        if (CollectionUtils.isEmpty(mplRetrievalExecutionResults)) {
            throw new MplException(String.format("failed to fetch messages from agent %s", agent.getSystemId()));
        }
        if (containsTimeGaps) {
            // Fetches a single log (top 1) with the same status filter. Its LogEnd becomes the
            // start of the gap.
            List<MessageProcessingLog> actualEarliestMpls = messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, 1, "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')");
            setTimeGapsDuringInitializationOfStatistics(mplRetrievalExecutionResults, actualEarliestMpls, agent, runtimeLocationId, batchMode);
        }
        // The accumulator's intervals are generated from the run's end time here, whereas the
        // update path generates them from the oldest fetched LogEnd.
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsOfMessagesPerTimeUnit =
            createMplStatsProcessingEntriesPerTimeUnit(mplRetrievalExecutionResults, endTimeVerbose);
        MplStatisticsConverter mplStatisticsConverter = new MplStatisticsConverter();
        // Converts the per-unit interval entries into statistics rows tagged with the agent id and
        // runtime location id.
        List<MplStatistics> preparedMplStatistics =
            mplStatisticsConverter.prepareMplCpiStatistics(statisticsOfMessagesPerTimeUnit, agent.getId(), runtimeLocationId);
        int sizeOfPreparedMplStats = CollectionUtils.isNotEmpty(preparedMplStatistics) ? preparedMplStatistics.size() : 0;
        log.debug(
            "#initializeMplStatistics: preparedMplStatistics size={}, timeUnits={}, agentSystemId={}",
            sizeOfPreparedMplStats,
            preparedMplStatistics.stream().map(MplStatistics::getTimeUnit).collect(Collectors.toSet()),
            agent.getSystemId()
        );
        // Initialization only inserts. It never looks up or merges with stored statistics.
        storeMessageProcessingLogsOverview(preparedMplStatistics, batchMode);
    }

    /**
     * The gap's start comes from the single log fetched by the caller, and its end from the oldest
     * LogEnd among the fetched logs. Either bound stays unset when its source is empty, and the
     * gap is inserted regardless.
     */
    private void setTimeGapsDuringInitializationOfStatistics(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
        List<MessageProcessingLog> actualEarliestMpls,
        Agent agent,
        String runtime,
        boolean batchMode
    ) {
        MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
        mplStatisticsGap.setAgentId(agent.getId());
        mplStatisticsGap.setRuntime(runtime);
        if (CollectionUtils.isNotEmpty(actualEarliestMpls)) {
            mplStatisticsGap.setDateFrom(
                LocalDateTime.ofInstant(actualEarliestMpls.get(0).getLogEnd().toInstant(), ZoneId.of("UTC"))
            );
        }
        Date oldestLogEndDate = findOldestLogEndDate(mplRetrievalExecutionResults);
        if (oldestLogEndDate != null) {
            mplStatisticsGap.setDateTo(
                LocalDateTime.ofInstant(oldestLogEndDate.toInstant(), ZoneId.of("UTC"))
            );
        }
        log.debug(
            "time gaps of mpl statistics during init: mplStatisticsGap={}, agent={}",
            mplStatisticsGap,
            agent.getSystemId()
        );
        mplStatisticsGapDao.insert(mplStatisticsGap, batchMode);
    }

    /**
     * Takes the smallest LogEnd across all batches and returns null when the batches hold no logs.
     */
    private Date findOldestLogEndDate(Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults) {
        return mplRetrievalExecutionResults.stream()
            .flatMap(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().stream())
            .map(MessageProcessingLog::getLogEnd)
            .min(Date::compareTo)
            .orElse(null);
    }

    /**
     * Aggregates the fetched logs and then decides, per time unit, which statistics merge with
     * stored rows and which are inserted. Stored rows are looked up only for update candidates,
     * meaning buckets that contain the previous run's end. They are looked up in iflow batches,
     * with an early merge once many stored rows pile up. Everything still left for a unit is
     * merged at the end.
     */
    private void storeOrUpdateMplStatistics(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
        LocalDateTime lastProcessingDate,
        Agent agent,
        String runtime,
        boolean batchMode
    ) {
        // Falls back to the current system time when no log was fetched. This value seeds the
        // accumulator's interval generation.
        Date oldestLogEnd = mplRetrievalExecutionResults.stream()
            .flatMap(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().stream())
            .map(MessageProcessingLog::getLogEnd)
            .min(Date::compareTo).orElse(new Date());

        MplAccumulator mplAccumulator = new MplAccumulator(
            MplAccumulator.generateHourlyUnitRange(),
            MplAccumulator.generateDailyUnitRange(),
            MplAccumulator.generateWeeklyUnitRange(),
            MplAccumulator.generateMonthlyUnitRange(),
            MplAccumulator.generateIntervalsAfterSpecificTime(
                LocalDateTime.ofInstant(oldestLogEnd.toInstant(), ZoneId.of("UTC")))
            );

        // The distinct LogEnd values are collected only to log the earliest and latest of them.
        Set<LocalDateTime> logEndDates = mplRetrievalExecutionResults.stream()
            .flatMap(mplResult -> mplResult.getMessageProcessingLogs().stream())
            .map(messageProcessingLog -> LocalDateTime.ofInstant(messageProcessingLog.getLogEnd().toInstant(), ZoneId.of("UTC")))
            .collect(Collectors.toSet());

        Optional<LocalDateTime> earliestDate = logEndDates.stream().min(LocalDateTime::compareTo);
        Optional<LocalDateTime> latestDate = logEndDates.stream().max(LocalDateTime::compareTo);

        earliestDate.ifPresent(earliestDateTime -> log.info("earliest log end date of mpls retrieval: " + earliestDateTime));
        latestDate.ifPresent(latestDateTime -> log.info("latest log end date of mpls retrieval: " + latestDateTime));

        // Builds the fetched statistics. This list is mutated below as early-merged entries are
        // removed.
        List<MplStatistics> fetchedMplStatistics = generateMplCpiStatistics(
            mplRetrievalExecutionResults, mplAccumulator, agent, runtime
        );

        log.info(
            "fetched mpl statistics size ={}, timeUnits={}, agentSystemId: {}",
                fetchedMplStatistics.size(),
                fetchedMplStatistics.stream().map(MplStatistics::getTimeUnit).collect(Collectors.toSet()),
                agent.getSystemId()
        );

        // A candidate is a bucket whose range strictly contains the previous run's end, so a
        // stored row for it may already hold part of its counts. For example, with the last run at
        // 10:30, the hourly bucket 10:00–11:00 is a candidate and 11:00–12:00 is not. A last run
        // exactly at 10:00 makes neither hourly bucket a candidate.
        List<MplStatistics> fetchedMplStatisticsCandidatesForUpdate = fetchedMplStatistics
            .stream()
            .filter(mplStatistics -> lastProcessingDate.isAfter(mplStatistics.getDateRangeFrom()) && lastProcessingDate.isBefore(mplStatistics.getDateRangeTo()))
            .collect(Collectors.toList());

        Map<TimeUnit, List<MplStatistics>> groupedUpdateCandidatesByTimeUnit = fetchedMplStatisticsCandidatesForUpdate.stream()
            .collect(Collectors.groupingBy(MplStatistics::getTimeUnit));

        // Ensures that each listed unit gets an entry, even an empty one, so that its
        // non-candidate statistics are still inserted in the final merge.
        for (TimeUnit timeUnit : AVAILABLE_TIME_UNITS) {
            groupedUpdateCandidatesByTimeUnit.putIfAbsent(timeUnit, new ArrayList<>());
        }

        groupedUpdateCandidatesByTimeUnit.forEach(
            (timeUnit, mplStatistics) -> {
                log.debug(
                    "processing statistics for timeUnit: {} mplStatistics size: {} ,agent: {}",
                    timeUnit,
                    mplStatistics.size(),
                    agent.getSystemId()
                );
                // Intervals and iflow names come only from the candidates. The iflow list is not
                // deduplicated, so an iflow with several candidate intervals appears several
                // times.
                Set<MplInterval> mplIntervals = mplStatistics.stream()
                    .map(mplStatistic -> new MplInterval(mplStatistic.getDateRangeFrom(), mplStatistic.getDateRangeTo()))
                    .collect(Collectors.toSet());
                List<String> iflows = mplStatistics.stream()
                    .map(MplStatistics::getIflowName)
                    .collect(Collectors.toList());

                List<MplStatistics> accumulatedMplStatistics = new ArrayList<>();

                // With no candidates for a unit the loop does not run, and the unit goes straight
                // to the final merge with no stored rows.
                for (int i = 0; i < iflows.size(); i += IFLOWS_BATCH_SIZE) {
                    List<String> iflowBatch = iflows.subList(i, Math.min(i + IFLOWS_BATCH_SIZE, iflows.size()));
                    log.debug(
                        "processing iflow batch size: {} ,agent: {}",
                        iflowBatch.size(),
                        agent.getSystemId()
                    );

                    // Loads the stored rows for this unit, agent and runtime that match the
                    // candidate intervals and this batch's iflows.
                    List<MplStatistics> existingMplStatistics = mplStatisticsDao.retrieveMplStatisticsForMultipleDateRangesAndIflows(
                        mplIntervals,
                        iflowBatch,
                        timeUnit,
                        agent.getId(),
                        runtime,
                        batchMode
                    );
                    log.debug(
                        "retrieved existing statistics for the batch: {} ,agent: {}",
                        existingMplStatistics.size(),
                        agent.getSystemId()
                    );
                    // Stored rows build up across batches until the threshold below triggers a
                    // merge.
                    accumulatedMplStatistics.addAll(existingMplStatistics);

                    List<MplStatistics> filteredMplStatisticsForBatch =
                        filterByIflowBatchAndTimeUnit(iflowBatch, timeUnit, fetchedMplStatistics);

                    log.debug("filteredMplStatisticsForBatch size: {}", filteredMplStatisticsForBatch.size());

                    // At the threshold, this batch's fetched statistics are merged with the
                    // gathered stored rows and removed from fetchedMplStatistics, so the final
                    // step does not process them again. The gathered list is then emptied.
                    if (accumulatedMplStatistics.size() >= STATISTICS_BATCH_SIZE) {
                        Set<MplStatistics> filteredMplStatisticsBatchSet = new HashSet<>(filteredMplStatisticsForBatch);
                        fetchedMplStatistics.removeIf(filteredMplStatisticsBatchSet::contains);
                        log.debug(
                            "batch size reached threshold. Merging or persisting statistics size: {} ,agent: {}",
                            accumulatedMplStatistics.size(),
                            agent.getSystemId()
                        );
                        mergeOrPersistStatistics(
                            filteredMplStatisticsForBatch,
                            accumulatedMplStatistics,
                            lastProcessingDate,
                            timeUnit,
                            batchMode
                        );
                        accumulatedMplStatistics.clear();
                    }
                }

                // Whatever this unit still holds in fetchedMplStatistics is merged with the stored
                // rows gathered since the last early merge.
                List<MplStatistics> remainingFetchedStatistics = filterByTimeUnit(timeUnit, fetchedMplStatistics);
                if (CollectionUtils.isEmpty(remainingFetchedStatistics) && CollectionUtils.isEmpty(accumulatedMplStatistics)) {
                    log.debug("no remaining mpls for processing ,agent: {}", agent.getSystemId());
                    // Returning from the lambda skips only this time unit; the forEach continues
                    // with the next unit.
                    return;
                }
                mergeOrPersistStatistics(
                    remainingFetchedStatistics,
                    accumulatedMplStatistics,
                    lastProcessingDate,
                    timeUnit,
                    batchMode
                );
            }
        );
    }

    /**
     * Keeps fetched statistics of the given unit whose iflow name is in the batch. A set is used
     * so that each statistic is looked up in constant time.
     */
    private List<MplStatistics> filterByIflowBatchAndTimeUnit(
        List<String> iflowBatch,
        TimeUnit timeUnit,
        List<MplStatistics> allFetchedStatistics
    ) {
        Set<String> iflowBatchSet = new HashSet<>(iflowBatch);
        return allFetchedStatistics.stream()
            .filter(mplStatistic -> iflowBatchSet.contains(mplStatistic.getIflowName()))
            .filter(mplStatistic -> mplStatistic.getTimeUnit().equals(timeUnit))
            .collect(Collectors.toList());
    }

    private List<MplStatistics> filterByTimeUnit(TimeUnit timeUnit, List<MplStatistics> allFetchedStatistics) {
        return allFetchedStatistics.stream()
            .filter(mplStatistic -> mplStatistic.getTimeUnit().equals(timeUnit))
            .collect(Collectors.toList());
    }

    /**
     * The converter decides, using the previous run's end and the time unit, which fetched
     * statistics update stored rows and which are new. The two outcomes come back under the keys
     * "UPDATE" and "INSERT", and a missing key is treated as empty. All updates are issued before
     * any insert, each through its own DAO call.
     */
    private void mergeOrPersistStatistics(
        List<MplStatistics> fetchedStatisticsForBatch,
        List<MplStatistics> existingStatistics,
        LocalDateTime lastProcessingDate,
        TimeUnit timeUnit,
        boolean batchMode
    ) {
        MplStatisticsConverter statisticsConverter = new MplStatisticsConverter();
        Map<String, List<MplStatistics>> operationsToMplStatistics =
            statisticsConverter.categorizeMplStatsForUpdateOrInsert(
                fetchedStatisticsForBatch, existingStatistics, lastProcessingDate, timeUnit);

        List<MplStatistics> mplStatisticsToUpdate = operationsToMplStatistics.getOrDefault("UPDATE", Collections.emptyList());
        if (!mplStatisticsToUpdate.isEmpty()) {
            mplStatisticsToUpdate.forEach(statistic -> mplStatisticsDao.update(statistic, batchMode));
        }

        List<MplStatistics> mplStatisticsToInsert = operationsToMplStatistics.getOrDefault("INSERT", Collections.emptyList());
        if (!mplStatisticsToInsert.isEmpty()) {
            mplStatisticsToInsert.forEach(statistic -> mplStatisticsDao.insert(statistic, batchMode));
        }
    }

    /**
     * The initialization aggregation groups logs into per-unit intervals with an accumulator
     * bounded by endLimit, then turns each interval's logs into processing entries.
     */
    private Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createMplStatsProcessingEntriesPerTimeUnit(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
        LocalDateTime endLimit
    ) {
        MplAccumulator mplAccumulator = new MplAccumulator(
            MplAccumulator.generateHourlyUnitRange(),
            MplAccumulator.generateDailyUnitRange(),
            MplAccumulator.generateWeeklyUnitRange(),
            MplAccumulator.generateMonthlyUnitRange(),
            MplAccumulator.generateIntervalsAfterSpecificTime(endLimit)
        );
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogsPerTimeUnit =
            mplAccumulator.accumulateMessageProcessingLogsPerTimeUnit(mplRetrievalExecutionResults);
        MplStatisticsCreator mplStatisticsCreator = new MplStatisticsCreator();
        return mplStatisticsCreator.createStatisticsPerTimeUnit(timeUnitToMessageProcessingLogsPerTimeUnit);
    }

    private List<MplStatistics> generateMplCpiStatistics(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
        MplAccumulator mplAccumulator,
        Agent agent,
        String runtime
    ) {
        // Uses the same accumulate-then-create steps as the initialization path, but with the
        // caller's accumulator, whose intervals start from the oldest fetched LogEnd.
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsOfMessagesPerTimeUnit =
            createStatisticsPerTimeUsingParameterizedAccumulator(mplAccumulator, mplRetrievalExecutionResults);
        MplStatisticsConverter mplStatisticsConverter = new MplStatisticsConverter();
        return mplStatisticsConverter.prepareMplCpiStatistics(statisticsOfMessagesPerTimeUnit, agent.getId(), runtime);
    }

    private Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createStatisticsPerTimeUsingParameterizedAccumulator(
        MplAccumulator mplAccumulator,
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults
    ) {
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogsPerTimeUnit =
            mplAccumulator.accumulateMessageProcessingLogsPerTimeUnit(mplRetrievalExecutionResults);
        MplStatisticsCreator mplStatisticsCreator = new MplStatisticsCreator();
        return mplStatisticsCreator.createStatisticsPerTimeUnit(timeUnitToMessageProcessingLogsPerTimeUnit);
    }

    private void storeMessageProcessingLogsOverview(List<MplStatistics> messageProcessingLogs, boolean batchMode) {
        // Each statistic is inserted with its own DAO call, without a check for existing rows.
        messageProcessingLogs.forEach(mplStatistics -> mplStatisticsDao.insert(mplStatistics, batchMode));
    }

    private void updateLastProcessingDate(LocalDateTime endTimeLimit, String agentId, boolean batchMode) {
        // The stored value becomes the lower bound of the next scheduled run's window and marks
        // the agent as initialized.
        mplStatisticsConfigDao.updateLastProcessingDateByAgentId(endTimeLimit, agentId, batchMode);
    }

}
