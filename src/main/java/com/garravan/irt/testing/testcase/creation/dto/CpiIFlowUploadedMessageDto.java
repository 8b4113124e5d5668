package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.testing.utils.ByteArray;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message file uploaded for an IFlow, with the run step it belongs to.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "dynamicConfiguration")
public class CpiIFlowUploadedMessageDto extends AbstractUploadedMessageDto {

    /**
     * dynamicConfiguration is left out of toString below, as is the inherited payload.
     */
    private String modelStepId;

    private Integer childCount;

    private String branchId;

    private String activity;

    private Integer splitIndex;

    private Integer multicastIndex;

    /**
     * These are held as strings, while splitIndex and multicastIndex are integers.
     */
    private String garravanSplitIndex;

    private String garravanMulticastIndex;

    // Trace headers and properties of the run step, as JSON.
    private ByteArray dynamicConfiguration;
}
