package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.testing.utils.ByteArray;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message file uploaded for a PI/PO scenario, with its processing stage and message header.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "dynamicConfiguration")
public class ProUploadedMessageDto extends AbstractUploadedMessageDto {

    private Integer stage;

    private ProcessingType processingType;

    /**
     * The PI/PO message header fields: sender, interface and receiver.
     */
    private String senderParty;

    private String senderService;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverService;

    /**
     * Left out of toString, together with the inherited payload.
     */
    private ByteArray dynamicConfiguration;
}
