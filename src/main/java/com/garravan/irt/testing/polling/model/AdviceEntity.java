package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;

/**
 * A hint shown with polling results: a summary for the whole request, a short text for each
 * result it applies to (linked by id) and the advice itself.
 */
@Getter
public class AdviceEntity implements Serializable {

    /**
     * A new random id per instance; results refer to it through adviceIds, so advices with equal
     * texts stay distinct.
     */
    private final String id = UUID.randomUUID().toString();
    private final String summary;
    private final String shortMessage;
    private final String advice;

    public AdviceEntity(String summary, String shortMessage, String advice) {
        this.summary = summary;
        this.shortMessage = shortMessage;
        this.advice = advice;
    }
}
