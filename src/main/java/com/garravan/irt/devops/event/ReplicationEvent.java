/*
 * Immutable event for one step of a replication process. It is built only through three factories,
 * each of which fixes the type: progress and skipped carry no cause, while failed carries the
 * given throwable. The cause is excluded from toString, so logging the event prints the message
 * without the exception.
 */
package com.garravan.irt.devops.event;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Progress of a replication process, published for the organization's progress log.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ReplicationEvent {

    public enum Type {
        PROGRESS,
        SKIPPED,
        FAILED
    }

    private final Type type;
    private final String organizationId;
    private final String replicationProcessId;
    private final String message;
    @ToString.Exclude
    private final Throwable cause;

    public static ReplicationEvent progress(String organizationId, String replicationProcessId, String message) {
        return new ReplicationEvent(Type.PROGRESS, organizationId, replicationProcessId, message, null);
    }

    public static ReplicationEvent skipped(String organizationId, String replicationProcessId, String message) {
        return new ReplicationEvent(Type.SKIPPED, organizationId, replicationProcessId, message, null);
    }

    /**
     * Only this factory sets cause, and it is stored as given, so it may still be null.
     */
    public static ReplicationEvent failed(String organizationId, String replicationProcessId, String message, Throwable cause) {
        return new ReplicationEvent(Type.FAILED, organizationId, replicationProcessId, message, cause);
    }
}
