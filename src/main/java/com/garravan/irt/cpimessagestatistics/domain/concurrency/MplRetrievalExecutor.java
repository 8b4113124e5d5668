/*
 * Splits a known log count into pages of MPL_RETRIEVAL_PAGE_SIZE and submits one task per page to
 * a fixed pool shared by all callers. It waits for every task before returning the queue. Results
 * arrive in completion order, not in skip order, so callers needing order must sort by each
 * result's skip. The pool is shut down when the bean is destroyed.
 */
package com.garravan.irt.cpimessagestatistics.domain.concurrency;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants;
import com.garravan.irt.cpimessagestatistics.domain.MplRetrievalExecutionResult;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Fetches the logs of one filter page by page on a small pool; the pages are independent, so
 * they are requested in parallel and collected in one queue.
 */
@Slf4j
@Component
public class MplRetrievalExecutor {

    private final MessageProcessingLogClient messageProcessingLogClient;
    /**
     * Shared by all calls, so concurrent fetches queue their pages behind each other on
     * retrievalThreads threads.
     */
    private final ExecutorService executorService;

    public MplRetrievalExecutor(
        MessageProcessingLogClient messageProcessingLogClient,
        @Value("${irt.cpi-message-statistics.retrieval-threads:4}") int retrievalThreads
    ) {
        this.messageProcessingLogClient = messageProcessingLogClient;
        // newFixedThreadPool throws IllegalArgumentException for a count below 1, so the property
        // must be positive.
        this.executorService = Executors.newFixedThreadPool(retrievalThreads);
    }

    public Queue<MplRetrievalExecutionResult> fetchMessageProcessingLogsInBatches(
        String filter,
        int countOfMessageProcessingLogs,
        RequestContext requestContext
    ) throws ExecutionException, InterruptedException {
        Queue<MplRetrievalExecutionResult> results = new ConcurrentLinkedQueue<>();
        List<Future<?>> pages = new ArrayList<>();
        int pageSize = MplStatisticsConstants.MPL_RETRIEVAL_PAGE_SIZE;
        // For example, a count of 2500 gives three pages: skip 0 with top 1000, skip 1000 with top
        // 1000, and skip 2000 with top 500. A count of zero or less submits nothing and returns an
        // empty queue.
        for (int skip = 0; skip < countOfMessageProcessingLogs; skip += pageSize) {
            // These copies exist because the lambda can only capture effectively final locals.
            int currentSkip = skip;
            int top = Math.min(pageSize, countOfMessageProcessingLogs - skip);
            pages.add(executorService.submit(() -> {
                Pair<List<MessageProcessingLog>, Integer> page =
                    messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, top, currentSkip, filter, false);
                // Empty pages are left out, so the queue can hold fewer results than there were
                // pages.
                if (!page.getLeft().isEmpty()) {
                    results.add(new MplRetrievalExecutionResult(currentSkip, page.getLeft()));
                }
            }));
        }
        // get() rethrows the first failed page, so a run never stores statistics of a partial
        // fetch.
        for (Future<?> page : pages) {
            // There is no timeout here. When one page fails, the remaining tasks are not cancelled
            // and keep running on the pool.
            page.get();
        }
        log.debug("{} pages of message processing logs were fetched", results.size());
        return results;
    }

    @PreDestroy
    void shutdown() {
        // shutdown lets queued and running page tasks finish but accepts no new ones.
        executorService.shutdown();
    }
}
