/*
 * Builds an RFC context for a PI agent and sends each dual-stack RFC operation to one of two
 * clients, chosen by the client type stored in that context. createFromPiAgent chooses between two
 * routes. The proxy route goes through a CPI agent looked up by id and uses the configured
 * destination name. The direct route uses the agent's system id. Callers pass the returned context
 * to the other public methods, and each of them resolves its client through getDualStackRfcClient.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.pro.integration.jco.MissingDependenciesForDualStackRecordingException;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.garravan.irt.service.rfc.dto.DualStackRfcContext.RfcClientType.DIRECT_CALL;
import static com.garravan.irt.service.rfc.dto.DualStackRfcContext.RfcClientType.PROXY;

@Service
public class DualStackRfcIntegrationService {

    private final AgentDao agentDao;
    private final DualStackRfcCallClient dualStackRfcCallClient;
    private final DualStackRfcProxyClient dualStackRfcProxyClient;

    /**
     * The direct-call client is optional (required = false), so its field may hold null; the proxy
     * client is always injected.
     */
    public DualStackRfcIntegrationService(
        AgentDao agentDao,
        @Autowired(required = false) DualStackRfcCallClient dualStackRfcCallClient,
        DualStackRfcProxyClient dualStackRfcProxyClient
    ) {
        this.agentDao = agentDao;
        this.dualStackRfcCallClient = dualStackRfcCallClient;
        this.dualStackRfcProxyClient = dualStackRfcProxyClient;
    }

    public DualStackRfcContext createFromPiAgent(Agent piAgent) {
        // A flag in the agent's additional data decides the route: when set, the context gets type
        // PROXY, otherwise DIRECT_CALL.
        if (piAgent.getDeserializedAdditionalData().isUseCpiAgentForRfcProxy()) {
            Agent cpiAgent = agentDao.getById(piAgent.getDeserializedAdditionalData().getCpiAgentIdForRfcProxy());
            // An unknown CPI agent id fails here with an ApplicationException that names the id,
            // rather than building a proxy context with no CPI agent.
            if (cpiAgent == null) {
                throw new ApplicationException(String.format("Can't find agent by id %s", piAgent.getDeserializedAdditionalData().getCpiAgentIdForRfcProxy()));
            }

            return new DualStackRfcContext(piAgent, cpiAgent, piAgent.getDeserializedAdditionalData().getDestinationName(), PROXY);
        } else {
            // Failing at creation means a direct-call context is not handed out when the
            // application has no direct-call client.
            if (dualStackRfcCallClient == null) {
                throw new MissingDependenciesForDualStackRecordingException();
            }

            // Direct calls have no CPI agent, so that slot is null, and the PI agent's system id
            // takes the place of the destination name.
            return new DualStackRfcContext(piAgent, null, piAgent.getSystemId(), DIRECT_CALL);
        }
    }

    public void testDualStackPing(DualStackRfcContext dualStackRfcContext) {
        DualStackRfcClient dualStackRfcClient = getDualStackRfcClient(dualStackRfcContext);
        dualStackRfcClient.testDualStackPing(dualStackRfcContext);
    }

    public void testDualStackPolling(DualStackRfcContext dualStackRfcContext) {
        DualStackRfcClient dualStackRfcClient = getDualStackRfcClient(dualStackRfcContext);
        dualStackRfcClient.testDualStackPolling(dualStackRfcContext);
    }

    /**
     * The date bounds and the result limit are passed to the chosen client unchanged.
     */
    public GetMessagesFromDualStackResponse requestMessagesFromDualStack(
        DualStackRfcContext dualStackRfcContext,
        MessageHeaderID receiverDeterminationHeader,
        String fromDate,
        String toDate,
        int maxMessageCountInResult
    ) {
        DualStackRfcClient dualStackRfcClient = getDualStackRfcClient(dualStackRfcContext);
        return dualStackRfcClient.requestMessagesFromDualStack(
            dualStackRfcContext,
            receiverDeterminationHeader,
            fromDate,
            toDate,
            maxMessageCountInResult
        );
    }

    public GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(
        DualStackRfcContext dualStackRfcContext,
        String referenceMessageId
    ) {
        DualStackRfcClient dualStackRfcClient = getDualStackRfcClient(dualStackRfcContext);
        return dualStackRfcClient.requestMessagesFromDualStackByReferenceMessageId(
            dualStackRfcContext,
            referenceMessageId
        );
    }

    public XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version) {
        DualStackRfcClient dualStackRfcClient = getDualStackRfcClient(dualStackRfcContext);
        return dualStackRfcClient.getXiMessage(dualStackRfcContext, msgGuid, pid, version);
    }

    /**
     * The switch covers both client types. The null check is repeated because these methods accept
     * any context, not only one from createFromPiAgent, so a DIRECT_CALL context still fails
     * clearly when the client is absent.
     */
    private DualStackRfcClient getDualStackRfcClient(DualStackRfcContext dualStackRfcContext) {
        return switch (dualStackRfcContext.getRfcClientType()) {
            case DIRECT_CALL -> {
                if (dualStackRfcCallClient == null) {
                    throw new MissingDependenciesForDualStackRecordingException();
                }
                yield dualStackRfcCallClient;
            }
            case PROXY -> dualStackRfcProxyClient;
        };
    }
}
