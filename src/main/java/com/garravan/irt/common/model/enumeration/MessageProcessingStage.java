/*
 * Maps PI logging stage numbers, held as strings, to named stages and back.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * The stage numbers are the logging stages of the PI message log.
 */
@Getter
public enum MessageProcessingStage {

    NONE("0"),
    BEFORE_SENDER_MAPPING("1"),
    AFTER_SENDER_MAPPING("2"),
    SYNC_SERVICE_RESPONSE("3"),
    AFTER_RESULT_MAPPING("4"),
    INBOUND_EDI_XML("5");

    private final String stageNumber;

    MessageProcessingStage(String stageNumber) {
        this.stageNumber = stageNumber;
    }

    /**
     * Scans the constants and compares text, so "1" gives BEFORE_SENDER_MAPPING. An unknown or
     * null number throws IllegalArgumentException, so the method never returns null.
     */
    public static MessageProcessingStage fromStageNumber(String stageNumber) {
        for (MessageProcessingStage stage : values()) {
            if (stage.stageNumber.equals(stageNumber)) {
                return stage;
            }
        }
        throw new IllegalArgumentException("Message processing stage with number '" + stageNumber + "' doesn't exist!");
    }
}
