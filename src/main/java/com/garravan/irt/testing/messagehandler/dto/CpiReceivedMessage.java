/*
 * Holds the data of one message received from CPI, such as its IDs, direction and processing
 * stage, run step position, payload, trace properties and links to a recording or test run. Lombok
 * generates the getters, setters and toString. The class is Serializable, so every non-transient
 * field must be serializable when an instance is serialized.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CpiReceivedMessage implements ReceivedMessage, Serializable {

    /**
     * Fixed at 1, so instances serialized earlier still deserialize after compatible changes to
     * the fields. Changing it makes those earlier instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private ReceivedMessageType type;
    private String messageId;
    private String groupId;
    private String outboundGroupId;
    private String webAppId;

    private Direction direction;
    private MessageProcessingStage stage;

    private String orderNum;
    private Date remoteProcessingDate;
    private String messageProcessingLogId;
    private String runId;
    private String modelStepId;
    private String stepName;
    private int childCount;
    private String branchId;
    private String activity;
    /**
     * Boxed types let these indexes be null, unlike the primitive int used for childCount, which
     * defaults to 0.
     */
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private boolean relatesToFirstMpl;
    private String externalId;
    private boolean mplAttachment;
    private boolean groupCanHaveMplAttachments;
    private String iflowTechnicalName;

    /**
     * The generated toString includes this array's contents, so log output grows with the payload
     * size.
     */
    private byte[] payload;
    private List<RunStepProperty> traceMessageProperties;
    private String recordingRequestId;
    private String firstModelStepIdOfSenderScenario;
    private String testRunId;
    private String inboundMessageId;
    private boolean unexpectedTestRunResult;
    private boolean lastTestRunResult;
    private String sapApplicationId;
    private String irtInsertedEntityId;

    /**
     * This field is not transient, so serializing an instance fails unless the referenced run step
     * object is itself serializable.
     */
    private MessageProcessingLogRunStep recordedRunStep;

}
