package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.util.List;

public final class IgnoreMplsFromNotStandardSenderAdaptersValidator {

    private IgnoreMplsFromNotStandardSenderAdaptersValidator() {
    }

    /**
     * Messages of non-standard sender adapters can only be ignored when the IFlow is run with
     * normal data through a standard sender adapter it also has.
     */
    public static void validateIfItIsPossibleToIgnoreMplsFromNotStandardSenderAdaptersDuringTestRunning(
        List<SenderMetadata> standardTypesSenderMetadataList,
        List<SenderMetadata> notStandardTypesSenderMetadataList,
        CpiIntegrationObjectData sourceIntegrationFlowData,
        boolean normalDataTestingMode
    ) {
        if (!sourceIntegrationFlowData.getDeserializedAdditionalData().isIgnoreMplsFromNotStandardSenderAdapters()
            || notStandardTypesSenderMetadataList.isEmpty()) {
            return;
        }
        if (!normalDataTestingMode) {
            throw new ApplicationException(String.format(
                "IFlow %s: messages of not standard sender adapters can be ignored only when the test case is run with normal data",
                sourceIntegrationFlowData.getTechnicalName()
            ));
        }
        if (standardTypesSenderMetadataList.isEmpty()) {
            throw new ApplicationException(String.format(
                "IFlow %s: messages of not standard sender adapters can't be ignored because the IFlow has no standard sender adapter to send test messages to",
                sourceIntegrationFlowData.getTechnicalName()
            ));
        }
    }
}
