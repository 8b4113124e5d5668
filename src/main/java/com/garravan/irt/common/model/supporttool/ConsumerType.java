package com.garravan.irt.common.model.supporttool;

/**
 * A polling consumer reads failed messages by a filter condition, a metric consumer checks
 * collected metrics against threshold rules.
 */
public enum ConsumerType {
    /**
     * Jackson writes enum constants by name by default, so renaming one changes the serialized
     * value.
     */
    POLLING_CONSUMER,
    METRIC_CONSUMER
}
