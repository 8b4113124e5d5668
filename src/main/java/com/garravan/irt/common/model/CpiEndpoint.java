package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An address through which an iFlow receives (INBOUND) or sends (OUTBOUND) messages; iFlows are
 * linked when an outbound endpoint of one matches an inbound endpoint of another.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class CpiEndpoint extends AbstractEntity {

    private String agentId;

    private String trackedObjectId;

    private String trackedObjectGroupId;

    private Direction direction;

    private String type;

    private String value;

    /**
     * Carries type and value only, so endpoints of different agents or directions compare equal
     * here; this is what lets an outbound endpoint match an inbound one.
     */
    public TypeAndValue toTypeAndValue() {
        return new TypeAndValue(type, value);
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }

    /**
     * Value type with equals and hashCode over both fields, usable as a hash key.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeAndValue {

        private String type;

        private String value;
    }
}
