/*
 * Serializable result listing, for each target tracked object, the value changes a PI transport
 * makes there. Each TransportItemChangesOverviewResult names the target object, its type and
 * change scope, and holds ChangeLogEntry rows. Both lists start as empty lists, so entries can be
 * added at once.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a PI transport changes on its target objects, one entry per changed value.
 */
@Getter
@Setter
public class TransportChangesOverviewResult implements Serializable {

    private List<TransportItemChangesOverviewResult> transportItemChangesOverviewResults = new ArrayList<>();

    @Getter
    @Setter
    public static class TransportItemChangesOverviewResult implements Serializable {

        private String targetTrackedObjectName;
        private TrackedObjectType objectType;
        private String changeScope;
        private List<ChangeLogEntry> changeLogEntries = new ArrayList<>();
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChangeLogEntry implements Serializable {

        /**
         * The all-args constructor takes these five strings in declared order: context, operation,
         * old value, new value, changes text.
         */
        private String contextOfChange;
        private String changeOperation;
        private String oldValue;
        private String newValue;
        private String changesText;
    }
}
