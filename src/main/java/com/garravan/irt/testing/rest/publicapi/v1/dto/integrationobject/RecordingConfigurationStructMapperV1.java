/*
 * Converts field by field in both directions between IntegrationObject.RecordingConfiguration and
 * RecordingConfigurationV1, written as default methods so no implementing class is needed. The two
 * methods mirror each other over the same sixteen properties. A property added to either type has
 * to be added to both methods, or it is dropped in that direction. RecordingConfigurationDtoMapper
 * reuses the V1-to-model direction for update requests.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.LinkedHashSet;

/**
 * Copies a recording configuration between the model and the public API form; sets are copied, so
 * the result can be changed without touching the source.
 */
public interface RecordingConfigurationStructMapperV1 {

    /**
     * The single shared instance, built from an empty anonymous class because every method is a
     * default method.
     */
    RecordingConfigurationStructMapperV1 INSTANCE = new RecordingConfigurationStructMapperV1() {
    };

    default RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration source) {
        // A null source gives null, not an empty configuration, so a missing configuration stays
        // missing after mapping.
        if (source == null) {
            return null;
        }
        RecordingConfigurationV1 target = new RecordingConfigurationV1();
        target.setMessageCount(source.getMessageCount());
        target.setMessageExpression(source.getMessageExpression());
        target.setMessageExpressionSource(source.getMessageExpressionSource());
        target.setPartnerExpression(source.getPartnerExpression());
        target.setPartnerExpressionSource(source.getPartnerExpressionSource());
        // orderExpressions is a String and is passed on as it is; only the three Set properties
        // are re-created.
        target.setOrderExpressions(source.getOrderExpressions());
        // A null filter stays null rather than becoming empty, so null and empty stay distinct. A
        // LinkedHashSet keeps the source's iteration order: a source {"A","B"} iterating A then B
        // gives a new set that iterates A then B.
        target.setMessageFilter(source.getMessageFilter() != null ? new LinkedHashSet<>(source.getMessageFilter()) : null);
        target.setPartnerFilter(source.getPartnerFilter() != null ? new LinkedHashSet<>(source.getPartnerFilter()) : null);
        target.setRecord3rdStageMessage(source.isRecord3rdStageMessage());
        target.setEnablePerMessageAndPartnerCombinationStrategy(source.isEnablePerMessageAndPartnerCombinationStrategy());
        target.setDownloadMplAttachments(source.isDownloadMplAttachments());
        target.setRecordAdapterPayloadsIfPossible(source.isRecordAdapterPayloadsIfPossible());
        target.setRecordBiCaptionForInboundMessagesForcibly(source.isRecordBiCaptionForInboundMessagesForcibly());
        target.setRunStepsSelectionStrategy(source.getRunStepsSelectionStrategy());
        // The run steps filter follows the same rule as the two other filters: null stays null,
        // otherwise you get an order-keeping copy.
        target.setRunStepsFilter(source.getRunStepsFilter() != null ? new LinkedHashSet<>(source.getRunStepsFilter()) : null);
        target.setUseOnlyFinishingRunSteps(source.isUseOnlyFinishingRunSteps());
        return target;
    }

    default IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 source) {
        // Same null rule in this direction: a null request configuration maps to null.
        if (source == null) {
            return null;
        }
        IntegrationObject.RecordingConfiguration target = new IntegrationObject.RecordingConfiguration();
        target.setMessageCount(source.getMessageCount());
        target.setMessageExpression(source.getMessageExpression());
        target.setMessageExpressionSource(source.getMessageExpressionSource());
        target.setPartnerExpression(source.getPartnerExpression());
        target.setPartnerExpressionSource(source.getPartnerExpressionSource());
        target.setOrderExpressions(source.getOrderExpressions());
        // Because the sets are copied, later changes to the request's sets don't reach the model's
        // configuration.
        target.setMessageFilter(source.getMessageFilter() != null ? new LinkedHashSet<>(source.getMessageFilter()) : null);
        target.setPartnerFilter(source.getPartnerFilter() != null ? new LinkedHashSet<>(source.getPartnerFilter()) : null);
        target.setRecord3rdStageMessage(source.isRecord3rdStageMessage());
        target.setEnablePerMessageAndPartnerCombinationStrategy(source.isEnablePerMessageAndPartnerCombinationStrategy());
        target.setDownloadMplAttachments(source.isDownloadMplAttachments());
        target.setRecordAdapterPayloadsIfPossible(source.isRecordAdapterPayloadsIfPossible());
        target.setRecordBiCaptionForInboundMessagesForcibly(source.isRecordBiCaptionForInboundMessagesForcibly());
        target.setRunStepsSelectionStrategy(source.getRunStepsSelectionStrategy());
        target.setRunStepsFilter(source.getRunStepsFilter() != null ? new LinkedHashSet<>(source.getRunStepsFilter()) : null);
        target.setUseOnlyFinishingRunSteps(source.isUseOnlyFinishingRunSteps());
        return target;
    }
}
