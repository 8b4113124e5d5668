package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;

/**
 * Decides how messages of a PI/PO scenario are read. With "most appropriate way per scenario"
 * on, asynchronous scenarios are read from the PI message log, which keeps their staged versions,
 * and synchronous ones through the SAP log module; otherwise the agent's way applies.
 */
public final class ProMessagesRetrievingWayResolver {

    private ProMessagesRetrievingWayResolver() {
    }

    public static ProMessagesRetrievingWay resolve(Agent agent, IntegrationObject integrationObject) {
        Agent.AdditionalData agentData = agent.getDeserializedAdditionalData();
        // The agent's way applies when the per-scenario switch is off, when no object is given, or
        // when the object data is not PI/PO data.
        if (!agentData.isUseProMessagesRetrievingWayPerScenario() || integrationObject == null || !(integrationObject.getObjectData() instanceof ProIntegrationObjectData)) {
            return agentData.getProMessagesRetrievingWay();
        }
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        if (proIntegrationObjectData == null) {
            return agentData.getProMessagesRetrievingWay();
        }
        ProcessingType processingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
        // A missing or UNDEFINED processing type falls back to the agent's way.
        if (processingType == null || ProcessingType.UNDEFINED.equals(processingType)) {
            return agentData.getProMessagesRetrievingWay();
        }
        // In this branch the agent's configured way is ignored; every type that isAsyncScenario
        // rejects goes to the SAP log module.
        return ProcessingType.isAsyncScenario(processingType)
            ? ProMessagesRetrievingWay.PI_MESSAGE_LOG
            : ProMessagesRetrievingWay.SAP_LOG_MODULE;
    }
}
