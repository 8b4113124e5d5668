/*
 * Holds the context of every running or finished check and migration in an in-memory cache keyed
 * by request id. registerMigrationProcess must run before any lookup; a lookup for an unknown or
 * expired id throws ApplicationException. The Camel routes use finishMigrationProcess as their
 * last step: it sets the final stage, the end time and the finished flag on the shared context.
 * Each read calls syncResult on the context before returning it.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Keeps the check and migration processes in memory by process id, so the client can poll their
 * state and later route steps can find them. Finished processes stay readable until they expire.
 */
@Slf4j
@Service
public class MigrationProcessManager {

    /**
     * Only registerMigrationProcess puts entries and reads do not reset the timer, so a process
     * disappears 12 hours after registration, whether it has finished or not.
     */
    private final Cache<String, MigrationProcessAbstractContext> migrationProcessContextCache = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public MigrationProcessAbstractContext registerMigrationProcess(MigrationProcessAbstractContext migrationProcessAbstractContext) {
        log.debug("#registerMigrationProcess: {}", migrationProcessAbstractContext);
        migrationProcessAbstractContext.logProgress(String.format(
            "%s is started by %s",
            migrationProcessAbstractContext.getProcessTitle(),
            migrationProcessAbstractContext.getProcessRequest().getCurrentUserName()
        ));
        // The request id is the key that later lookups use as the process id; registering the same
        // id again replaces the earlier context.
        migrationProcessContextCache.put(migrationProcessAbstractContext.getRequestId(), migrationProcessAbstractContext);
        return migrationProcessAbstractContext;
    }

    public MigrationProcessAbstractContext getMigrationProcessAbstractContext(String processId) {
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessContextCache.getIfPresent(processId);
        if (migrationProcessAbstractContext == null) {
            throw new ApplicationException(String.format("Migration process with id %s is not found", processId));
        }
        // syncResult runs on every lookup, including the ones made inside finishMigrationProcess
        // and getContext.
        migrationProcessAbstractContext.syncResult();
        return migrationProcessAbstractContext;
    }

    public MigrationProcessContext getMigrationProcessContext(String processId) {
        return getContext(processId, MigrationProcessContext.class);
    }

    public OperationMappingMigrationProcessContext getOperationMappingMigrationProcessContext(String processId) {
        return getContext(processId, OperationMappingMigrationProcessContext.class);
    }

    /**
     * Last step of every route: a blank error message completes the process, any other fails it.
     */
    public MigrationProcessAbstractContext finishMigrationProcess(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishMigrationProcess: processId = {}, errorMessage = {}", processId, errorMessage);
        // A process that expired or is unknown throws here, so the route that called this step
        // fails.
        MigrationProcessAbstractContext context = getMigrationProcessAbstractContext(processId);
        // Only these two context types count as migrations; any other context is finished with the
        // check stages.
        boolean migration = context instanceof MigrationProcessContext || context instanceof OperationMappingMigrationProcessContext;
        // FINISH_ROUTE removes the errorMessage header, so a successful route reaches this branch
        // with null.
        if (StringUtils.isBlank(errorMessage)) {
            context.setStage(migration ? MigrationProcessStage.COMPLETED.name() : MigrationCheckProcessStage.COMPLETED.name());
            context.logProgress(String.format("%s is completed", context.getProcessTitle()));
        } else {
            context.setStage(migration ? MigrationProcessStage.FAILED.name() : MigrationCheckProcessStage.FAILED.name());
            context.appendToErrorMessage(errorMessage);
            context.logProgress(String.format("%s is failed", context.getProcessTitle()));
        }
        context.setEndTime(new Date());
        context.setFinished(true);
        // syncResult runs again after the final stage and flags are set, so that the state it
        // syncs includes them.
        context.syncResult();
        return context;
    }

    /**
     * A context of the wrong type throws ApplicationException instead of a ClassCastException.
     */
    private <T extends MigrationProcessAbstractContext> T getContext(String processId, Class<T> contextClass) {
        MigrationProcessAbstractContext context = getMigrationProcessAbstractContext(processId);
        if (!contextClass.isInstance(context)) {
            throw new ApplicationException(String.format("Process %s is not a %s", processId, contextClass.getSimpleName()));
        }
        return contextClass.cast(context);
    }
}
