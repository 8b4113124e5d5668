/*
 * Entry point for four process kinds: two checks and two migrations of prepared archives. Each
 * public method builds a context under a fresh random UUID. The migration variants first resolve
 * and attach the target agent and other objects, and fail with ApplicationException before
 * anything is registered when one is missing. All of them end in start, which registers the
 * context with the process manager and sends it as the message body to the chosen Camel route with
 * processId and organizationId headers. It then returns that id.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.ConversionArchiveDataComponent;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessPipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts check and migration processes: registers their context and hands it to the process
 * routes. The returned process id is polled by the client.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationProcessApi {

    private final MigrationProcessManager migrationProcessManager;
    private final ProducerTemplate producerTemplate;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;

    /**
     * The check context wraps the request unchanged; the organization id comes from the request
     * itself.
     */
    public String check(MigrationCheckRequest migrationCheckRequest) {
        log.debug("#check: {}", migrationCheckRequest);
        MigrationCheckProcessContext context = new MigrationCheckProcessContext(
            UUID.randomUUID().toString(), migrationCheckRequest.getOrganizationId(), migrationCheckRequest
        );
        return start(context, MigrationProcessPipeline.MIGRATION_CHECK_ROUTE);
    }

    public String check(OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        log.debug("#check: {}", operationMappingMigrationCheckRequest);
        OperationMappingMigrationCheckProcessContext context = new OperationMappingMigrationCheckProcessContext(
            UUID.randomUUID().toString(), operationMappingMigrationCheckRequest.getOrganizationId(), operationMappingMigrationCheckRequest
        );
        return start(context, MigrationProcessPipeline.OPERATION_MAPPING_MIGRATION_CHECK_ROUTE);
    }

    public String migratePreparedArchive(MigrationRequest migrationRequest) {
        log.debug("#migratePreparedArchive: {}", migrationRequest);
        String organizationId = migrationRequest.getOrganizationId();
        // The agent lookup is scoped to the request's organization, so an agent id of another
        // organization counts as missing.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationRequest.getCpiAgentId(), organizationId);
        if (targetAgent == null) {
            // Thrown before start, so no process is registered and no id is returned.
            throw new ApplicationException(String.format("Can't find CPI agent %s", migrationRequest.getCpiAgentId()));
        }
        MigrationProcessContext context = new MigrationProcessContext(UUID.randomUUID().toString(), organizationId, migrationRequest);
        context.setTargetAgent(targetAgent);
        // The package must exist on the tenant; the check already read it for the iFlow parameters.
        context.setIntegrationPackage(integrationPackageClient.getIntegrationPackageByTechnicalName(
            requestContextCreationService.createRequestContext(targetAgent), migrationRequest.getPackageName(), true
        ));
        return start(context, MigrationProcessPipeline.MIGRATION_ROUTE);
    }

    /**
     * Rebuilds the earlier check request from the named archive and copies the organization's
     * migration configuration into the context before starting; failures reading the archive
     * propagate as checked exceptions.
     */
    public String migratePreparedArchive(OperationMappingMigrationRequest operationMappingMigrationRequest) throws Exception {
        log.debug("#migratePreparedArchive: {}", operationMappingMigrationRequest);
        String organizationId = operationMappingMigrationRequest.getOrganizationId();
        // The check request read from the archive, not the migration request, decides B2B mode and
        // supplies the tracked iFlow id below.
        OperationMappingMigrationCheckRequest checkRequest = conversionArchiveDataComponent.readOperationMappingMigrationCheckRequest(
            operationMappingMigrationRequest.getArchiveName()
        );
        OperationMappingMigrationProcessContext context = new OperationMappingMigrationProcessContext(
            UUID.randomUUID().toString(), organizationId, operationMappingMigrationRequest
        );
        context.setOperationMappingMigrationCheckRequest(checkRequest);
        // In B2B mode the agent comes from the migration request; otherwise the agent chosen at
        // check time is reused. E.g. b2bMode true with agent A in the check and agent B in the
        // request targets B.
        String cpiAgentId = checkRequest.isB2bMode() ? operationMappingMigrationRequest.getCpiAgentId() : checkRequest.getCpiAgentId();
        Agent targetAgent = agentDao.getByIdAndOrganizationId(cpiAgentId, organizationId);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find CPI agent %s", cpiAgentId));
        }
        context.setTargetAgent(targetAgent);
        // Only non-B2B migrations need the tracked iFlow; in B2B mode it is left unset on the
        // context.
        if (!checkRequest.isB2bMode()) {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(checkRequest.getIflowTrackedObjectId(), organizationId);
            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Can't find IFlow Tracked object by id %s", checkRequest.getIflowTrackedObjectId()));
            }
            context.setIflowTrackedObject(iflowTrackedObject);
        }
        // The flags are copied as values at start, so configuration changes made afterwards do not
        // reach a process already started.
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        context.setEnableB2bMigration(migrationConfiguration.isEnableB2bMigration());
        context.setEnableDeployMainIflow(migrationConfiguration.isEnableDeployMainIflow());
        context.setEnableActivateAgreement(migrationConfiguration.isEnableActivateAgreement());
        return start(context, MigrationProcessPipeline.OPERATION_MAPPING_MIGRATION_ROUTE);
    }

    /**
     * Shared final step of all four entry points.
     */
    private String start(MigrationProcessAbstractContext context, String route) {
        // Registered before sending, so the manager already knows the id when the route starts
        // processing the context.
        migrationProcessManager.registerMigrationProcess(context);
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        // The processId header equals the returned id, and organizationId matches the context's.
        producerTemplate.sendBodyAndHeaders(route, context, headers);
        return context.getRequestId();
    }
}
