package com.garravan.irt.devops.pitocpimigration.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Messages collected while a PI object is checked and converted; they are shown with the preview.
 * Conversions of several iFlows may add to it at once, so adding is synchronized.
 */
@ToString
public class MigrationLogData implements Serializable {

    /**
     * Guarded by this object's monitor; touch it only from synchronized methods.
     */
    private final List<Message> messages = new ArrayList<>();

    public synchronized void add(Message message) {
        messages.add(message);
    }

    /**
     * Returns a read-only copy taken under the lock, so callers can iterate it while others keep
     * adding.
     */
    public synchronized List<Message> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    @Getter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Message implements Serializable {

        private MigrationLogType type;

        private MigrationLogStage stage;

        private String message;

        private String objectName;
    }
}
