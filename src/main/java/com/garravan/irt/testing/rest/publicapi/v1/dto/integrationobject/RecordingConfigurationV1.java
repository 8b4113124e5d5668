/*
 * Plain data holder for a recording configuration in the public API;
 * RecordingConfigurationStructMapperV1 maps it to and from the model one field at a time.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * Recording configuration as the public API takes it.
 */
@Data
public class RecordingConfigurationV1 implements Serializable {

    /**
     * An Integer and not an int, so an absent count stays null and the mapper passes that null on.
     */
    private Integer messageCount;
    private String messageExpression;
    private Direction messageExpressionSource;
    private String partnerExpression;
    private Direction partnerExpressionSource;
    private String orderExpressions;
    private Set<String> messageFilter;
    private Set<String> partnerFilter;
    /**
     * The flags from here to useOnlyFinishingRunSteps are primitives, so any flag missing from the
     * JSON body is false.
     */
    private boolean record3rdStageMessage;
    private boolean enablePerMessageAndPartnerCombinationStrategy;
    private boolean downloadMplAttachments;
    private boolean recordAdapterPayloadsIfPossible;
    private boolean recordBiCaptionForInboundMessagesForcibly;
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
}
