package com.garravan.irt.common.model.enumeration;

/**
 * Whether the comment of a transport is passed on to the transports it causes in later
 * landscapes.
 */
public enum CommentPropagationPolicy {

    /**
     * DO_NOT_PROPAGATE keeps the comment on the original transport only.
     */
    DO_NOT_PROPAGATE,
    PROPAGATE
}
