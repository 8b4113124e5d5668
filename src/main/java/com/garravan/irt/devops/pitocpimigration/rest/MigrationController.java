/*
 * Exposes the HTTP endpoints under /api/migration for moving integration content from PI to CPI.
 * They start check and migrate processes, serve their results, build overviews and a downloadable
 * report, and manage configuration, PI–CPI links, templates, XSLT generation, function libraries
 * and B2B data. Most handlers resolve the caller's organization through UserSearchService and pass
 * it to a service, so each read or write is scoped to that organization. Check and migrate
 * handlers first stamp the current user onto the request, then hand it to MigrationProcessApi and
 * return the process id string it gives back. Write endpoints are limited with @Secured, and
 * several read endpoints return a canMigrate or editable flag built from the same role sets.
 */
package com.garravan.irt.devops.pitocpimigration.rest;

import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationOverviewService;
import com.garravan.irt.devops.pitocpimigration.MigrationTemplateService;
import com.garravan.irt.devops.pitocpimigration.PartnerDirectoryService;
import com.garravan.irt.devops.pitocpimigration.PipelineAllProfileService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildInterfaceDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.GenerateXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RegenerateNamesRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RunXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.AgreementTemplateData;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationData;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationTemplatesResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.PartnerProfileData;
import com.garravan.irt.devops.pitocpimigration.dto.response.RegenerateNamesResponse;
import com.garravan.irt.devops.pitocpimigration.mapping.FunctionBuilder;
import com.garravan.irt.devops.pitocpimigration.mapping.FunctionData;
import com.garravan.irt.devops.pitocpimigration.mapping.UserDefinedFunctionParser;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.B2BMigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.report.MigrationOverviewReportService;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

/**
 * Holds only final collaborator references, set once in the constructor, so the controller keeps
 * no per-request state and concurrent requests share nothing mutable here.
 */
@Slf4j
@RestController
@RequestMapping("/api/migration")
public class MigrationController {

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final MigrationOverviewService migrationOverviewService;

    private final MigrationConfigurationService migrationConfigurationService;

    private final UserSearchService userSearchService;

    /**
     * Base directory for archive downloads, used only by downloadByPath; a relative value such as
     * the default "pi-to-cpi-archives" is resolved against the process's working directory when
     * made absolute.
     */
    private final String piToCpiArchivesPath;

    private final MigrationOverviewReportService migrationOverviewReportService;

    private final MigrationTemplateService migrationTemplateService;

    private final PartnerDirectoryService partnerDirectoryService;

    private final PipelineAllProfileService pipelineAllProfileService;

    private final MigrationProcessApi migrationProcessApi;

    private final MigrationProcessManager migrationProcessManager;

    private final B2BMigrationService b2BMigrationService;

    /**
     * Spring injects every collaborator here; piToCpiArchivesPath comes from
     * irt.config.pi-to-cpi-archives and falls back to "pi-to-cpi-archives" when that property is
     * unset.
     */
    public MigrationController(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MigrationOverviewService migrationOverviewService,
        MigrationConfigurationService migrationConfigurationService,
        UserSearchService userSearchService,
        @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
        MigrationOverviewReportService migrationOverviewReportService,
        MigrationTemplateService migrationTemplateService,
        PartnerDirectoryService partnerDirectoryService,
        PipelineAllProfileService pipelineAllProfileService,
        MigrationProcessApi migrationProcessApi,
        MigrationProcessManager migrationProcessManager,
        B2BMigrationService b2BMigrationService
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationOverviewService = migrationOverviewService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.userSearchService = userSearchService;
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.migrationOverviewReportService = migrationOverviewReportService;
        this.migrationTemplateService = migrationTemplateService;
        this.partnerDirectoryService = partnerDirectoryService;
        this.pipelineAllProfileService = pipelineAllProfileService;
        this.migrationProcessApi = migrationProcessApi;
        this.migrationProcessManager = migrationProcessManager;
        this.b2BMigrationService = b2BMigrationService;
    }

    @PostMapping(path = "/check", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto check(
            @RequestBody MigrationCheckRequest migrationCheckRequest
    ) {
        log.debug("POST /api/migration/check. Body: {}", migrationCheckRequest);
        // Must run before the API call, because it overwrites the user name, technical id and
        // organization id that the client may have put in the JSON body with values from the
        // logged-in user.
        initUserRelatedFieldsInRequest(migrationCheckRequest);
        String processId = migrationProcessApi.check(migrationCheckRequest);
        // canMigrate is true when the caller holds ROLE_IRTAdmin, ROLE_IRTDevOpsOperator or
        // ROLE_IRTDevOpsManager, the same three roles @Secured requires on migrate; the client can
        // use it to decide whether to offer that next step.
        return ResponseDto
                .create()
                .data(processId)
                .customProperty(
                        "canMigrate",
                        isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager")
                )
        ;
    }

    /**
     * Streams the overview report as raw bytes with status 200; the file name reaches the client
     * through a Content-Disposition header set by hand on the servlet response.
     */
    @GetMapping(value = "/report", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMigrationOverviewReport(
            @RequestParam(value = "interval-type", required = false) String intervalType,
            @RequestParam(value = "tagIds", required = false) String[] tagIds,
            @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction,
            HttpServletResponse httpServletResponse
    ) {
        // A missing tagIds parameter becomes an empty list rather than null, so the overview
        // service always gets a list; a missing applyTagsFilterWithConjunction flag binds as false
        // because it is a primitive boolean.
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();

        log.debug("GET /api/migration/report, interval-type = {}, tagIds = {}", intervalType, tagIdsList);

        // The same overview build used by getMigrationOverviewData runs here, so the report covers
        // the same items the overview screen shows for the same tag filter.
        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(
            tagIdsList, userSearchService.retrieveOrganizationId(), applyTagsFilterWithConjunction
        );

        String headerKey = "Content-Disposition";

        // The name comes from the tags the service actually applied (getTagsFilter), not from the
        // raw tagIds; with tags "A" and "B" it looks like migration-overview-A_B-<timestamp>.xlsx.
        String headerValue = String.format(
            "attachment; filename=\"%s\"",
            defineMigrationOverviewReportName(migrationOverviewResponse.getTagsFilter())
        );

        // Set before returning the body, since headers must be on the response before Spring
        // writes the byte array and commits it.
        httpServletResponse.setHeader(headerKey, headerValue);

        // intervalType is optional, so it may reach generateReport as null; the organization id is
        // looked up again here rather than reused from the earlier call.
        return migrationOverviewReportService.generateReport(
            migrationOverviewResponse.getMigrationOverviewItems(),
            intervalType,
            userSearchService.retrieveOrganizationId()
        );
    }

    /**
     * Only the three operator-level roles may start a migration; the body is deserialized, stamped
     * with the current user, then passed to migratePreparedArchive.
     */
    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrate(
            @RequestBody MigrationRequest migrationRequest
    ) throws Exception {
        log.debug("POST /api/migration. Body: {}", migrationRequest);
        initUserRelatedFieldsInRequest(migrationRequest);
        // Returns a process id that is sent back as data; a migration context for a process id can
        // be read through the /result/{processId} endpoint.
        String processId = migrationProcessApi.migratePreparedArchive(migrationRequest);
        return ResponseDto
                .create()
                .data(processId);
    }

    /**
     * Same flow as check, but for an operation mapping request; the canMigrate flag uses the roles
     * that guard migrateOperationMapping.
     */
    @PostMapping(path = "/operation-mapping/check", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto checkOperationMapping(
            @RequestBody OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest
    ) {
        log.debug("POST /api/migration/operation-mapping/check. Body: {}", operationMappingMigrationCheckRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationCheckRequest);
        String processId = migrationProcessApi.check(operationMappingMigrationCheckRequest);
        return ResponseDto
                .create()
                .data(processId)
                .customProperty(
                        "canMigrate",
                        isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager")
                );
    }

    /**
     * Operation-mapping counterpart of migrate, guarded by the same roles and going through the
     * same migratePreparedArchive entry point.
     */
    @PostMapping(path = "/operation-mapping/migrate", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrateOperationMapping(
            @RequestBody OperationMappingMigrationRequest operationMappingMigrationRequest
    ) throws Exception {
        log.debug("POST /api/migration/operation-mapping/migrate. Body: {}", operationMappingMigrationRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationRequest);
        String processId = migrationProcessApi.migratePreparedArchive(operationMappingMigrationRequest);
        return ResponseDto
                .create()
                .data(processId);
    }

    /**
     * Looks up the context by the given process id through MigrationProcessManager and returns it
     * unchanged; no organization id is passed in this lookup.
     */
    @GetMapping(path = "/result/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMigrationProcessContext(
            @PathVariable("processId") String processId
    ) {
        log.debug("GET /api/migration/result/{}", processId);
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(processId);
        return ResponseDto.create().data(migrationProcessAbstractContext);
    }

    /**
     * The service builds the receiver determination XSLT from the request and returns a DiffReport
     * against the existing one, so the client sees changes before anything is applied.
     */
    @PostMapping(path = "/receiver-determination-xslt", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto buildReceiverDeterminationXslt(
            @RequestBody BuildReceiverDeterminationXsltRequest buildReceiverDeterminationXsltRequest
    ) {
        log.debug("POST /api/migration/receiver-determination-xslt. Body: {}", buildReceiverDeterminationXsltRequest);
        DiffReport diffReport = partnerDirectoryService.buildReceiverDeterminationXsltAndCompareWithExisting(
            buildReceiverDeterminationXsltRequest, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(diffReport);
    }

    /**
     * Interface determination counterpart of buildReceiverDeterminationXslt, also returning a
     * DiffReport for the caller's organization.
     */
    @PostMapping(path = "/interface-determination-xslt", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto buildInterfaceDeterminationXslt(
            @RequestBody BuildInterfaceDeterminationXsltRequest buildInterfaceDeterminationXsltRequest
    ) {
        log.debug("POST /api/migration/interface-determination-xslt. Body: {}", buildInterfaceDeterminationXsltRequest);
        DiffReport diffReport = partnerDirectoryService.buildInterfaceDeterminationXsltAndCompareWithExisting(
            buildInterfaceDeterminationXsltRequest, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(diffReport);
    }

    /**
     * Unlike most handlers it passes no organization id; the result depends only on what the
     * service does with the request body.
     */
    @PostMapping(path = "/regenerate-names", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto regenerateNames(
            @RequestBody RegenerateNamesRequest regenerateNamesRequest
    ) {
        log.debug("POST /api/migration/regenerate-names. Body: {}", regenerateNamesRequest);
        RegenerateNamesResponse regenerateNamesResponse = pipelineAllProfileService.regenerateNames(regenerateNamesRequest);
        return ResponseDto
                .create()
                .data(regenerateNamesResponse);
    }

    /**
     * Accepts the archive file name as a plain-text body and writes the response by hand, so on
     * failure it still answers with the error text instead of raising an exception.
     */
    @PostMapping(
        value = "/download-archive",
        consumes = MediaType.TEXT_PLAIN_VALUE,
        produces = APPLICATION_OCTET_STREAM_VALUE
    )
    public void downloadByPath(
        @RequestBody String fileName,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("POST /api/migration/download-archive. Body: {}", fileName);
        byte[] payload;
        try {
            // The client-supplied name is resolved under piToCpiArchivesPath; it may contain
            // subfolders or ".." segments, which the next check evaluates after normalization.
            File file = Paths.get(piToCpiArchivesPath, fileName).toFile();
            // only files inside the archives directory may be downloaded
            Path archivesDirectory = Paths.get(piToCpiArchivesPath).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparing, and Path.startsWith
            // compares whole name elements; so "../x.zip" normalizes to the parent directory and
            // fails, and "pi-to-cpi-archives-old/x.zip" does not match "pi-to-cpi-archives".
            if (!file.toPath().toAbsolutePath().normalize().startsWith(archivesDirectory)) {
                throw new IllegalArgumentException("File is outside of the archives directory");
            }
            // Reads the entire file into memory before anything is written; a missing or
            // unreadable file throws here and is handled by the catch below.
            payload = FileUtils.readFileToByteArray(file);
            String contentDisposition = String.format(
                "attachment; filename=\"%s\"",
                file.getName()
            );
            // These headers are added only after a successful read, so an error response carries
            // neither the attachment file name nor this content type.
            String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
            httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
            httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
        } catch (Exception ex) {
            log.error("Cannot download archive by name {}: ", fileName, ex);
            // ExceptionUtils.getMessage gives the short class name plus message, e.g.
            // "IllegalArgumentException: File is outside of the archives directory", which becomes
            // the response body.
            payload =  getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // One write covers both outcomes: the file bytes on success or the UTF-8 error text on
        // failure.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Returns the same overview the report endpoint builds, for the given tags and flag, as JSON.
     */
    @GetMapping(path = "/overview", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationOverviewData(
            @RequestParam(value = "tagIds", required = false) String[] tagIds,
            @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction
    ) {
        // Null tagIds becomes an empty list, and an absent applyTagsFilterWithConjunction binds as
        // false, as in the report endpoint.
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();

        log.debug("POST /api/migration/overview, tagIds = {}", tagIdsList);

        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(
            tagIdsList, userSearchService.retrieveOrganizationId(), applyTagsFilterWithConjunction
        );

        // editable is true for ROLE_IRTAdmin or ROLE_IRTDevOpsConfigurator, the roles @Secured
        // requires on the link and unlink endpoints and on saving configuration.
        return ResponseDto
                .create()
                .data(migrationOverviewResponse)
                .editable(
                        isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
                );
    }

    /**
     * B2B variant of the overview, with the same tag handling and editable flag but built by
     * buildB2BMigrationOverview.
     */
    @GetMapping(path = "/b2b-overview", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getB2BMigrationOverviewData(
            @RequestParam(value = "tagIds", required = false) String[] tagIds,
            @RequestParam(value = "applyTagsFilterWithConjunction", required = false) boolean applyTagsFilterWithConjunction
    ) {
        List<String> tagIdsList = tagIds != null ? Arrays.asList(tagIds) : Collections.emptyList();

        log.debug("POST /api/migration/b2b-overview, tagIds = {}", tagIdsList);

        B2BMigrationOverviewResponse b2bMigrationOverviewResponse = migrationOverviewService.buildB2BMigrationOverview(
            tagIdsList, userSearchService.retrieveOrganizationId(), applyTagsFilterWithConjunction
        );

        return ResponseDto
                .create()
                .data(b2bMigrationOverviewResponse)
                .editable(
                        isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
                );
    }

    /**
     * Reads the organization's migration configuration; the editable flag matches the roles
     * allowed to save it through the PUT endpoint.
     */
    @GetMapping(path = "/configuration", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationConfiguration() {
        log.debug("GET /api/migration/configuration");
        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(migrationConfigurationResponse)
                .editable(
                        isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
                );
    }

    /**
     * Only admins and configurators may save; the whole configuration object from the body is
     * handed to the service with the caller's organization.
     */
    @PutMapping(path = "/configuration", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveMigrationConfiguration(
            @RequestBody MigrationConfiguration migrationConfiguration
    ) {
        log.debug("PUT /api/migration/configuration. Body: {}", migrationConfiguration);
        migrationConfigurationService.saveMigrationConfiguration(
            migrationConfiguration, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .message("Migration configuration was successfully saved");
    }

    /**
     * Lists the names the configuration service returns for the given PI agent id within the
     * caller's organization.
     */
    @GetMapping(path = "/configuration/swc-names/{piAgentId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getAllSwcNamesByPiAgentId(
            @PathVariable("piAgentId") String piAgentId
    ) {
        log.debug("GET /api/migration/configuration/swc-names/{}", piAgentId);
        List<String> swcNames = migrationConfigurationService.getAllSwcNamesByPiAgentId(
            piAgentId, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(swcNames);
    }

    /**
     * Creates links between PI integration objects and CPI objects as described in the request;
     * the reply carries only a message, not the updated links.
     */
    @PostMapping(
        path = "/link-pi-and-cpi-objects",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto linkPiAndCpiObjects(
            @RequestBody LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest
    ) {
        log.debug("POST /api/migration/link-pi-and-cpi-objects. Body: {}", linkPiAndCpiObjectsRequest);
        migrationOverviewService.linkPiAndCpiObjects(linkPiAndCpiObjectsRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto
                .create()
                .message("CPI Integration objects were successfully linked with selected PI Integration objects");
    }

    /**
     * Takes its input from a JSON request body on a DELETE, so clients must send that body rather
     * than path or query values.
     */
    @DeleteMapping(
        path = "/delete-link-between-pi-and-cpi-objects",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteLinkBetweenPiAndCpiObject(
            @RequestBody DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest
    ) {
        log.debug("POST /api/migration/delete-link-between-pi-and-cpi-objects. Body: {}",
            deleteLinkBetweenPiAndCpiObjectsRequest
        );
        migrationOverviewService.deleteLinkBetweenPiAndCpiObjects(
            deleteLinkBetweenPiAndCpiObjectsRequest, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .message("A link between PI Integration object and CPI IFlow was successfully deleted");
    }

    /**
     * Bundles the organization's templates, its migration configuration and every AdapterType
     * value into one response, so the client gets the choices it needs in a single call.
     */
    @GetMapping(path = "/migration-templates", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationTemplates() {
        log.debug("GET /api/migration/migration-templates");

        String organizationId = userSearchService.retrieveOrganizationId();

        List<MigrationTemplate> migrationTemplates = migrationTemplateService.getMigrationTemplates(organizationId);

        // Taken from the enum itself, so adding an AdapterType constant makes it appear in this
        // response with no change here.
        AdapterType[] adapterTypeValues = AdapterType.values();

        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);

        return ResponseDto
                .create()
                .data(MigrationTemplatesResponse.of(migrationTemplates, migrationConfiguration, adapterTypeValues));
    }

    /**
     * Guarded by the operator-level roles used for migration, not the configurator roles used for
     * configuration.
     */
    @PostMapping(
        path = "/migration-templates",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto saveMigrationTemplate(
            @RequestBody SaveMigrationTemplateRequest saveMigrationTemplateRequest
    ) {
        log.debug("POST /api/migration/migration-templates. Request body: {}", saveMigrationTemplateRequest);
        migrationTemplateService.saveMigrationTemplate(
                saveMigrationTemplateRequest,
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .message("Channel mapping template was saved");
    }

    /**
     * Removes a template by id, with the caller's organization passed along so the service can
     * scope the delete.
     */
    @DeleteMapping(
        path = "/migration-templates/{id}",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteMigrationTemplate(
            @PathVariable("id") String migrationTemplateId
    ) {
        log.debug("DELETE /api/migration/migration-templates/{}", migrationTemplateId);
        migrationTemplateService.deleteMigrationTemplate(
                migrationTemplateId,
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .message("Channel mapping template was deleted");
    }

    /**
     * Passes the iflow tracked object id and model step id from the body to the template service
     * and returns the generated template text as data.
     */
    @PostMapping(
        path = "/migration-templates/generate-xslt-template",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto generateXsltTemplate(
            @RequestBody GenerateXsltTemplateRequest request
    ) {
        log.debug("POST /api/migration-templates/generate-xslt-template");
        String result = migrationTemplateService.generateXsltTemplate(
                request.getIflowTrackedObjectId(),
                request.getModelStepId(),
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(result);
    }

    /**
     * Passes the source PI channel XML, the XSLT template, the iflow id and the profile type to
     * the service and returns the resulting string.
     */
    @PostMapping(
        path = "/migration-templates/run-xslt-template",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto runXsltTemplate(
            @RequestBody RunXsltTemplateRequest request
    ) {
        log.debug("POST /api/migration-templates/run-xslt-template");
        String result = migrationTemplateService.runXsltTemplate(
                request.getSourcePiChannelXml(),
                request.getXsltTemplate(),
                request.getIflowTrackedObjectId(),
                request.getProfileType(),
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(result);
    }

    /**
     * Loads a PI function library by tracked object id and returns the parsed list of functions it
     * contains.
     */
    @GetMapping(path = "/pi-functions/{piFunctionLibraryTrackedObjectId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getPiFunctions(
            @PathVariable("piFunctionLibraryTrackedObjectId") String piFunctionLibraryTrackedObjectId
    ) {
        log.debug("GET /api/migration/pi-functions/{}", piFunctionLibraryTrackedObjectId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Both lookups are scoped by organization id; the tracked object supplies the id of its
        // blob entry, whose decompressed payload is the library content.
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(piFunctionLibraryTrackedObjectId, organizationId);
        BlobStoreEntry internalPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                trackedObject.getInternalPayloadId(),
                organizationId
        );
        // A new parser with its own FunctionBuilder is created on each call, so no parser state is
        // carried between requests.
        UserDefinedFunctionParser userDefinedFunctionParser = new UserDefinedFunctionParser(new FunctionBuilder(), null);
        List<FunctionData> functionDataList = userDefinedFunctionParser.parseFunctionLibraryAndReturnFunctionDataList(
                internalPayloadEntry.getDecompressedPayload()
        );
        return ResponseDto
                .create()
                .data(functionDataList);
    }

    /**
     * Returns the B2B migration data the service assembles for one CPI agent within the caller's
     * organization.
     */
    @GetMapping(path = "/b2b-migration-data/agent/{cpiAgentId}")
    public ResponseDto getB2bMigrationData(
            @PathVariable("cpiAgentId") String cpiAgentId
    ) {
        log.debug("GET /api/migration/b2b-migration-data/agent/{}", cpiAgentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        B2BMigrationData b2BMigrationData = b2BMigrationService.getB2BMigrationData(
            cpiAgentId,
            organizationId
        );
        return ResponseDto
                .create()
                .data(b2BMigrationData);
    }

    /**
     * Has two path segments after b2b-migration-items, which is what separates it from the
     * single-segment getB2BMigrationItemById mapping.
     */
    @GetMapping(path = "/b2b-migration-data/b2b-migration-items/{operationMappingId}/{cpiAgentId}")
    public ResponseDto getB2BMigrationItems(
            @PathVariable("operationMappingId") String operationMappingId,
            @PathVariable("cpiAgentId") String cpiAgentId
    ) {
        log.debug("GET /api/migration/b2b-migration-data/b2b-migration-items/{}/{}", operationMappingId, cpiAgentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<B2BMigrationItem> b2bMigrationItems = b2BMigrationService.getB2BMigrationItemsByOperationMappingIdAndCpiAgentId(
            operationMappingId,
            cpiAgentId,
            organizationId
        );
        return ResponseDto
                .create()
                .data(b2bMigrationItems);
    }

    /**
     * Single-segment form of the b2b-migration-items path; it returns one item by id within the
     * caller's organization.
     */
    @GetMapping(path = "/b2b-migration-data/b2b-migration-items/{id}")
    public ResponseDto getB2BMigrationItemById(
            @PathVariable("id") String id
    ) {
        log.debug("GET /api/migration/b2b-migration-data/b2b-migration-items/{}", id);
        B2BMigrationItem b2bMigrationItem = b2BMigrationService.getB2BMigrationItemByIdAndOrganizationId(
            id,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
                .create()
                .data(b2bMigrationItem);
    }

    /**
     * Returns the agreement template data for the given group id, resolved in the caller's
     * organization.
     */
    @GetMapping(path = "/b2b-migration-data/company-systems/{agreementTemplateGroupId}")
    public ResponseDto getSystemsByAgreementTemplateGroupId(
            @PathVariable("agreementTemplateGroupId") String agreementTemplateGroupId
    ) {
        log.debug("GET /api/migration/b2b-migration-data/company-systems/{}", agreementTemplateGroupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        AgreementTemplateData agreementTemplateData = b2BMigrationService.getAgreementTemplateData(
            agreementTemplateGroupId, organizationId
        );
        return ResponseDto
                .create()
                .data(agreementTemplateData);
    }

    @GetMapping(path = "/b2b-migration-data/partner-profile-systems/{partnerProfileId}")
    public ResponseDto getSystemsByPartnerProfileGroupId(
            @PathVariable("partnerProfileId") String partnerProfileGroupId
    ) {
        log.debug("GET /api/migration/b2b-migration-data/partner-profile-systems/{}", partnerProfileGroupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        PartnerProfileData partnerProfileData = b2BMigrationService.getPartnerProfileData(partnerProfileGroupId,
                organizationId
        );
        return ResponseDto
                .create()
                .data(partnerProfileData);
    }

    /**
     * Fills identity fields from the authenticated user, overwriting anything the client sent; the
     * organization comes from this user object, not from retrieveOrganizationId.
     */
    private void initUserRelatedFieldsInRequest(AbstractProcessRequest abstractProcessRequest) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        abstractProcessRequest.setCurrentUserName(currentUser.getName());
        abstractProcessRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        abstractProcessRequest.setOrganizationId(currentUser.getOrganizationId());
    }

    /**
     * Builds the report file name from the applied tag names and the current time; with no tags it
     * is migration-overview-<yyyyMMdd-HHmmss>.xlsx.
     */
    private String defineMigrationOverviewReportName(List<Tag> tagsFilter) {
        // FastDateFormat is thread-safe and getInstance uses the JVM default time zone, so the
        // timestamp reflects server time, not the client's.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        Date currentDate = new Date();
        // CollectionUtils.isEmpty treats both null and an empty list as no tags, so either one
        // gives the name without a tag segment.
        if (CollectionUtils.isEmpty(tagsFilter)) {
            return String.format("migration-overview-%s.xlsx", dateFormat.format(currentDate));
        } else {
            // Tag names are joined with "_" and inserted as they are, so any character in a tag
            // name ends up in the Content-Disposition file name.
            List<String> tagNames = Utils.getValuesList(tagsFilter, Tag::getName);
            return String.format("migration-overview-%s-%s.xlsx", String.join("_", tagNames), dateFormat.format(currentDate));
        }
    }
}
