package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What a Cloud Integration alert is about: the failed message and the iFlow it ran in.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiAlertMetadata extends AbstractEntity {

    /**
     * alertId, consumerId and messageId are plain string ids; no alert or consumer object is held
     * here.
     */
    private String alertId;

    private String consumerId;

    private String messageId;

    private Date alertTime;

    /**
     * Neither nested holder has a default, so both stay null until set and readers must check.
     */
    private ScenarioMetadata scenarioMetadata;

    private MessageMetadata messageMetadata;

    @Data
    public static class ScenarioMetadata implements Serializable {

        private String integrationFlowName;
    }

    @Data
    public static class MessageMetadata implements Serializable {

        // Blob store entry of the payload saved for a restart (the IRTSAVE attachment).
        private String restartPayloadAttachmentId;
    }
}
