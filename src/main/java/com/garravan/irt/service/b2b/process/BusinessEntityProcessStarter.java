/*
 * Serves as the entry point for the three business entity operations. Each one checks the request
 * and the agent, registers a fresh process context under a random UUID and queues it on the
 * matching seda route. It returns that id at once while the work continues asynchronously. The
 * three methods differ only in request type, context class, initial stage and target route.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.b2b.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;
import com.garravan.irt.service.b2b.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.domain.DeleteBusinessEntityProcessContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts business entity processes: registers the process context and sends it to the matching Camel route.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessStarter implements BusinessEntityProcessApi {

    private final AgentDao agentDao;
    private final BusinessEntityProcessManager businessEntityProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final ProducerTemplate producerTemplate;

    @Override
    public String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request) {
        // Validation runs first, so invalid input fails in the caller's thread before any lookup
        // or registration.
        request.validate();
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        // Throws IllegalArgumentException to the caller when B2B functions are off for the agent,
        // so nothing is registered or queued.
        validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // A random UUID gives each call its own process id, even for identical requests; the
        // returned value is the key for the registered context.
        String processId = UUID.randomUUID().toString();
        BusinessEntityProcessContext businessEntityProcessContext = new BusinessEntityProcessContext(
            processId,
            request.getOrganizationId(),
            BusinessEntityProcessStage.CREATE_BUSINESS_ENTITY,
            requestContext,
            request
        );
        // Registration must come before the send: route beans look the context up by processId as
        // soon as the seda consumer takes the exchange, and a missing entry throws.
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(businessEntityProcessContext);
        Map<String, Object> headers = prepareHeaders(businessEntityProcessContext);
        // The context itself is the body; the send returns once the exchange is queued, so errors
        // inside the route never reach this caller and are handled by the failure route.
        producerTemplate.sendBodyAndHeaders(BusinessEntityProcessPipeline.BUSINESS_ENTITY_CREATION_ROUTE, businessEntityProcessContext, headers);
        return processId;
    }

    @Override
    public String deleteBusinessEntity(DeleteBusinessEntityRequest request) {
        // Same sequence as createBusinessEntity, using a DeleteBusinessEntityProcessContext that
        // starts at DELETE_BUSINESS_ENTITY and the deletion route.
        request.validate();
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String processId = UUID.randomUUID().toString();
        DeleteBusinessEntityProcessContext businessEntityProcessContext = new DeleteBusinessEntityProcessContext(
            processId,
            request.getOrganizationId(),
            BusinessEntityProcessStage.DELETE_BUSINESS_ENTITY,
            requestContext,
            request
        );
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(businessEntityProcessContext);
        Map<String, Object> headers = prepareHeaders(businessEntityProcessContext);
        producerTemplate.sendBodyAndHeaders(BusinessEntityProcessPipeline.BUSINESS_ENTITY_DELETION_ROUTE, businessEntityProcessContext, headers);
        return processId;
    }

    @Override
    public String createCommunications(CreateCommunicationsBusinessEntityRequest request) {
        // Same sequence as createBusinessEntity, using a CreateCommunicationsProcessContext that
        // starts at CREATE_COMMUNICATIONS and the communications route.
        request.validate();
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String processId = UUID.randomUUID().toString();
        CreateCommunicationsProcessContext createCommunicationsProcessContext = new CreateCommunicationsProcessContext(
            processId,
            request.getOrganizationId(),
            BusinessEntityProcessStage.CREATE_COMMUNICATIONS,
            requestContext,
            request
        );
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(createCommunicationsProcessContext);
        Map<String, Object> headers = prepareHeaders(createCommunicationsProcessContext);
        producerTemplate.sendBodyAndHeaders(BusinessEntityProcessPipeline.COMMUNICATIONS_CREATION_ROUTE, createCommunicationsProcessContext, headers);
        return processId;
    }

    private static void validateEnableB2bFunctions(Agent agent) {
        // The flag comes from the agent's deserialized additional data; when it is false the whole
        // operation is refused.
        if (!agent.getDeserializedAdditionalData().isEnableB2bFunctions()) {
            throw new IllegalArgumentException("'Create/Manage Functions' are disabled for the agent");
        }
    }

    private Map<String, Object> prepareHeaders(AbstractBusinessEntityProcessContext processContext) {
        Map<String, Object> headers = new HashMap<>();
        // "processId" is the header that the synchronization service and the finalizer bind with
        // @Header; it holds the context's request id, the same key the manager caches under.
        headers.put("processId", processContext.getRequestId());
        headers.put("organizationId", processContext.getOrganizationId());
        // batchMode copies the request's isUseBatchSqlSession flag into the exchange.
        headers.put("batchMode", processContext.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", processContext.getProcessTitle());
        return headers;
    }

}
