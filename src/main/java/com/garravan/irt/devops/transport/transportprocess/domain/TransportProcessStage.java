/*
 * Stages of a transport process, listed from creation to finish.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

public enum TransportProcessStage {
    CREATED,
    INITIAL_SYNCHRONIZATION,
    EXECUTION,
    POST_SYNCHRONIZATION,
    FINISHED
}
