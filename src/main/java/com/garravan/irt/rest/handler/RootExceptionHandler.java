/*
 * Turns exceptions escaping the controllers into a ResponseDto body with an HTTP status, where
 * errorType is always the exception's simple class name. Spring picks the handler whose declared
 * type is the closest match, so the Throwable handler only gets what no narrower handler covers.
 * Simple handlers log and copy the message plus any extra data the exception carries; trace-based
 * handlers create a trace id, register a Trace with the consolidated message and filtered stack
 * trace, and return that id so a response can be matched to its log entry.
 */
package com.garravan.irt.rest.handler;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.changetracking.taggingrule.exception.NotValidAgentsDuringTaggingRulesImportException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.InternalValidationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseServerConnectionException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.exceptions.AgentGlobalConfigurationException;
import com.garravan.irt.framework.util.trace.Trace;
import com.garravan.irt.framework.util.trace.TraceRegistry;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.testcase.creation.exception.B2BScenarioManualTestCaseCreationException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelExecutionException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import static com.garravan.irt.common.util.ErrorMessageCollector.collectAndConsolidateErrorMessages;
import static com.garravan.irt.common.util.ErrorMessageCollector.filterFramesBeforeRestController;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;
import static org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace;

@ControllerAdvice
@Slf4j
@RequiredArgsConstructor
public class RootExceptionHandler {

    /**
     * Used only by the lock handler, to find the locked artifact.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Supplies the caller's organization id, which scopes the lock lookup and is stored in each
     * Trace.
     */
    private final UserSearchService userSearchService;

    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseException(LicenseException ex) {
        // Only the message is logged here, with no stack trace, unlike the handlers that pass the
        // exception as the last log argument.
        log.error("LicenseException was caught on the Root handler: {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(ObjectLicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleObjectLicenseException(ObjectLicenseException ex) {
        log.error("ObjectLicenseException was caught on the Root handler: {}", ex.getMessage());
        // The exception's missing object license data is sent back as additionalData beside the
        // message.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getMissingObjectLicenseData());
    }

    @ExceptionHandler(LicenseServerConnectionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseServerConnectionException(LicenseServerConnectionException ex) {
        log.error("LicenseServerConnectionException was caught on the Root handler: ", ex);
        // The upload-license request DTO held by the exception is returned to the client as
        // additionalData.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getUploadLicenseRequestDto());
    }

    @ExceptionHandler(MigrationOverviewException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMigrationOverviewException(MigrationOverviewException ex) {
        log.error("MigrationOverviewException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    @ExceptionHandler(MissingLinkException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMissingLinkException(MissingLinkException ex) {
        log.error("MissingLinkException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    /**
     * Answered with 423 LOCKED instead of 500, so clients can tell a locked artifact from a
     * general failure.
     */
    @ExceptionHandler(CpiEntityIsLockedException.class)
    @ResponseStatus(HttpStatus.LOCKED)
    @ResponseBody
    ResponseDto handleCpiEntityIsLockedException(CpiEntityIsLockedException ex) {
        log.error("CpiEntityIsLockedException is caught. lockInfo: {}, artifactExternalId: {}", ex.getLockInfo(), ex.getArtifactExternalId());

        // The lookup is scoped to the caller's organization and limited to the latest, non-deleted
        // object with the external id named in the exception.
        String organizationId = userSearchService.retrieveOrganizationId();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(ex.getArtifactExternalId()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        // ExceptionUtils.getMessage prefixes the short class name, e.g. a message "locked" becomes
        // "CpiEntityIsLockedException: locked", unlike handlers that use ex.getMessage().
        ResponseDto responseDto = ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(getMessage(ex));

        // With no match the response still goes out, just without additionalData; with several
        // matches only the first one the DAO returns is attached.
        if (!trackedObjects.isEmpty()) {
            TrackedObject trackedObject = trackedObjects.get(0);
            responseDto.additionalData(trackedObject);
        }

        return responseDto;
    }

    @ExceptionHandler(AgentGlobalConfigurationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleAgentGlobalConfigurationException(AgentGlobalConfigurationException ex) {
        log.error("AgentGlobalConfigurationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(NotValidAgentsDuringTaggingRulesImportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleNotValidAgentsDuringTaggingRuleImportException(NotValidAgentsDuringTaggingRulesImportException ex) {
        log.error("NotValidAgentsDuringTaggingRuleImportException was caught on the Root handler: " + ex.getMessage(), ex);
        // The expected system ids from the exception are sent as the custom property systemIds,
        // next to errorType and message.
        return ResponseDto.create()
            .customProperty("systemIds", ex.getExpectedSystemIds())
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(B2BScenarioManualTestCaseCreationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleB2BScenarioManualTestCaseCreationException(B2BScenarioManualTestCaseCreationException ex) {
        log.error("B2BScenarioManualTestCaseCreationException was caught on the Root handler: " + ex.getMessage(), ex);
        // Both suppression flags of the exception are passed to the client as custom properties
        // alongside the message.
        return ResponseDto.create()
            .customProperty("canBeSuppressed", ex.isCanBeSuppressed())
            .customProperty("canBeSuppressedToUploadOnlyMatching", ex.isCanBeSuppressedToUploadOnlyMatching())
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(InternalValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleInternalValidationException(InternalValidationException ex) {
        log.error("InternalValidationException was caught on the Root handler", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        // Answered with the plain message and no trace id, unlike IllegalStateException further
        // down, which goes through traceException.
        log.error("IllegalArgumentException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(ModelValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleModelValidationException(ModelValidationException ex) {
        log.error("ModelValidationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    ResponseDto handleAccessDeniedException(AccessDeniedException ex) {
        // Not logged at all: the client just gets 403 with the exception's message.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(NoResourceFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    ResponseDto handleNoResourceFoundException(NoResourceFoundException ex) {
        // Logged at warn rather than error, with the stack trace, and answered with 404.
        log.warn("NoResourceFoundException was caught on the Root handler: " + ex.getMessage(), ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(BadCredentialsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    ResponseDto handleBadCredentialsException(BadCredentialsException ex) {
        // Not logged; answered with 401, and the message carries the class-name prefix added by
        // ExceptionUtils.getMessage.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(getMessage(ex));
    }

    @ExceptionHandler(CamelExecutionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleCamelExecutionException(CamelExecutionException ex) {

        // The 500 status of this method applies whichever branch runs, since the delegates are
        // called as plain methods and their own @ResponseStatus is not consulted.
        Throwable cause = ex.getCause();

        // An ApplicationException cause gets the application response with its additionalData; any
        // other cause gets the generic trace response, both built from the cause rather than the
        // Camel wrapper.
        if (cause instanceof ApplicationException applicationException) {
            return handleApplicationException(applicationException);
        } else {
            return handleUnexpectedException(cause);
        }
    }

    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    ResponseDto handleObjectNotFoundException(ObjectNotFoundException ex) {

        // Same trace flow as the generic handler, but answered with 404.
        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ApplicationModelException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationModelException(ApplicationModelException ex) {

        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ApplicationDaoException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationDaoException(ApplicationDaoException ex) {

        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ProApiException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleProApiException(ProApiException ex) {

        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ApplicationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationException(ApplicationException ex) {

        Trace trace = traceException(ex);

        // Unlike the other trace-based handlers, it also forwards the exception's additionalData.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId())
            .additionalData(ex.getAdditionalData());
    }

    @ExceptionHandler(IllegalStateException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleIllegalStateException(IllegalStateException ex) {

        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Catch-all for anything no narrower handler matches, errors included; also called directly
     * for the cause of a CamelExecutionException that is not an ApplicationException.
     */
    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleUnexpectedException(Throwable ex) {

        Trace trace = traceException(ex);

        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Builds, logs and registers the trace that the trace-based handlers return; each call draws a
     * fresh random UUID, so the same exception handled twice gets two different ids.
     */
    private Trace traceException(Throwable ex) {
        String traceId = UUID.randomUUID().toString();
        // The text is filled by String.formatted before SLF4J sees it, and the exception as the
        // only argument makes SLF4J print its stack trace, e.g. "ObjectNotFoundException (trace
        // id: <uuid>) was caught on the Root handler: ".
        log.error("%s (trace id: %s) was caught on the Root handler: ".formatted(ex.getClass().getSimpleName(), traceId), ex);

        // Whatever collectAndConsolidateErrorMessages builds from the exception is what clients
        // see as message, through trace.message().
        String errorMessage = collectAndConsolidateErrorMessages(ex);
        // Holds the id, the caller's organization id, the consolidated message and the stack trace
        // as reduced by filterFramesBeforeRestController.
        Trace trace = new Trace(
            traceId,
            userSearchService.retrieveOrganizationId(),
            errorMessage,
            filterFramesBeforeRestController(getStackTrace(ex))
        );
        // Registered under the same id that goes into the response's traceId, so the id a client
        // reports can be used to look the trace up.
        TraceRegistry.putTrace(traceId, trace);

        return trace;
    }
}
