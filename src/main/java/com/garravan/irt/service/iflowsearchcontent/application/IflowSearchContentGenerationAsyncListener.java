/*
 * Runs iflow search content generation on the ioAsyncExecutor pool, off the publishing thread,
 * when an IflowSearchContentGenerationEvent is received. As a transactional listener it runs after
 * the publishing transaction commits, and fallbackExecution also lets it run when the event is
 * published outside a transaction.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.iflowsearchcontent.application.dto.IflowSearchContentGenerationEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Slf4j
@Component
@RequiredArgsConstructor
public class IflowSearchContentGenerationAsyncListener {

    private final IflowSearchContentGenerationService iflowSearchContentGenerationService;

    @Async("ioAsyncExecutor")
    @TransactionalEventListener(fallbackExecution = true)
    public void handleIflowSearchContentGenerationEvent(IflowSearchContentGenerationEvent event) {
        TrackedObject trackedObject = event.trackedObject();
        Agent agent = event.agent();
        boolean batchMode = event.batchMode();

        // Only CPI iflow objects from agents with iflow search content enabled are processed; all
        // other events return without logging.
        if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW
                || !agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()) {
            return;
        }

        log.debug("#handleIflowSearchContentGenerationEvent: iflowSearchContentGenerationEvent={}", event);

        // Passes the event's batch mode flag through unchanged, together with the agent id and
        // organization id.
        iflowSearchContentGenerationService.persistSingleIflowSearchContent(trackedObject, agent.getId(), agent.getOrganizationId(), batchMode);
    }

}
