/*
 * Reads, creates, updates and deletes Partner Directory parameters on a tenant, and rewrites
 * interface-determination payloads for a landscape. Parameters are addressed by a paramId and pid
 * pair. A write first builds a PartnerDirectoryParameterRequest with
 * createPartnerDirectoryParameterRequest, then passes it, along with the target agent, to create
 * or update. The two default methods let process code pass its AbstractProcessRequest in place of
 * a user technical id.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.progress.AbstractProcessRequest;

import java.util.List;
import java.util.Optional;

/**
 * Partner Directory parameters of a tenant. Implemented by PartnerDirectoryParametersService.
 */
public interface PartnerDirectoryParametersServiceFacade {

    /**
     * Binary and string parameters have separate lookups, each keyed by paramId and pid on the
     * given agent.
     */
    Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String paramId, String pid, Agent agent);

    Optional<PartnerDirectoryParameter> retrieveStringParameter(String paramId, String pid, Agent agent);

    /**
     * Builds the request object that the create and update methods take, from the raw payload and
     * the tracked object it belongs to.
     */
    PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(String paramId, String pid, byte[] payload, TrackedObject trackedObject, String agentId);

    PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, String userTechnicalId, boolean batchMode);

    PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, String userTechnicalId, boolean batchMode);

    /**
     * Deletes several parameters in one call, each named by a PartnerDirectoryParameterKey.
     */
    void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String agentId, String organizationId, boolean batchMode);

    /**
     * Takes the model as bytes and returns bytes, applying the landscape to the given interface
     * determination URLs.
     */
    byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] model, List<String> interfaceDeterminationUrls);

    /**
     * For changes made by a process: the user who started the process is recorded as the changer.
     */
    default PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, AbstractProcessRequest processRequest, boolean batchMode) {
        // processRequest must not be null: getCurrentUserTechnicalId is called on it directly, so
        // a null throws NullPointerException before anything is created.
        return createPartnerDirectoryParameter(partnerDirectoryParameterRequest, targetAgent, processRequest.getCurrentUserTechnicalId(), batchMode);
    }

    /**
     * Update counterpart of the default create method; the process request supplies the changer's
     * user technical id.
     */
    default PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, AbstractProcessRequest processRequest, boolean batchMode) {
        // As with create, a null processRequest throws NullPointerException before the update
        // starts.
        return updatePartnerDirectoryParameter(partnerDirectoryParameterRequest, targetAgent, processRequest.getCurrentUserTechnicalId(), batchMode);
    }
}
