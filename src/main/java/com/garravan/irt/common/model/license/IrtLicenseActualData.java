/*
 * Reports an organization's current usage counts, shown next to its licence limits, plus a short
 * list of its object licences. Every count starts at zero and the list starts empty, so an
 * unfilled instance reports no usage.
 */
package com.garravan.irt.common.model.license;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * How much of the licence the organization uses now, shown next to the licence limits.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class IrtLicenseActualData {

    private int agentsCount;

    private int systemsWithGitIntegrationCount;

    private int systemsForMonitoringCount;

    private int developmentTicketsCount;

    private int migrationTicketsCount;

    private int testingObjectsLicensesCount;

    private int devOpsObjectsLicensesCount;

    private int migrationObjectsLicensesCount;

    /**
     * A lightweight view of each licence item: its system, object hash, type and whether it is
     * active.
     */
    private List<IrtLicenseItemShortData> irtLicenseItemShortDataList = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IrtLicenseItemShortData {

        private String systemId;

        private String objectHash;

        /**
         * The type is kept as a string here, while IrtLicenseItem uses TrackedObjectType.
         */
        private String objectType;

        private boolean active;
    }
}
