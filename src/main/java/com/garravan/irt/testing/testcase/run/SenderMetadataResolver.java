package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Picks the sender endpoint of the test IFlow that an inbound message is sent to: the sender whose
 * process holds the run step the message was recorded at, then a sender of the message's IFlow,
 * then the first sender.
 */
public class SenderMetadataResolver {

    public static SenderMetadata getSenderMetadata(TestRun testRun, Message.AdditionalData inboundMessageAdditionalData) {
        List<SenderMetadata> senderMetadataList = testRun.getDeserializedAdditionalData().getSenderMetadataList();
        // A null or empty list fails here, so the final fallback to the first sender always has an
        // element.
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException(String.format("No sender endpoint is known for test run %s", testRun.getId()));
        }
        String modelStepId = inboundMessageAdditionalData.getModelStepId();
        // A null step id never matches, so the lookup falls through to the iFlow name.
        Optional<SenderMetadata> byStep = senderMetadataList.stream()
            .filter(senderMetadata -> modelStepId != null
                && (modelStepId.equals(senderMetadata.getStartEventId()) || senderMetadata.getIdsRelatedToThisProcess().contains(modelStepId)))
            .findFirst();
        if (byStep.isPresent()) {
            return byStep.get();
        }
        String iflowTechnicalName = inboundMessageAdditionalData.getIflowTechnicalName();
        // Objects.equals lets a null iFlow name match a sender whose name is also null. When no
        // sender matches, the first one in the list is returned.
        return senderMetadataList.stream()
            .filter(senderMetadata -> Objects.equals(iflowTechnicalName, senderMetadata.getIFlowTechnicalName()))
            .findFirst()
            .orElse(senderMetadataList.get(0));
    }
}
