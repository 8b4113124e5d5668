/*
 * Offers two public operations, each overloaded for test and recording configurations: deciding
 * whether a run step passes the filter, and warning about filter entries whose step id no model
 * contains. The overloads only unwrap the strategy and the filter and delegate to private methods.
 * A null configuration lets every step pass and yields no warning. Both operations split entries
 * on "|" in the same way.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The run steps filter of a test or recording configuration: entries are a model step id, or
 * "stepId|activity|iflowTechnicalName" where an empty activity or iFlow name matches any.
 */
public final class CpiRunStepsFilterUtils {

    private CpiRunStepsFilterUtils() {
    }

    public static boolean checkIfParametersSatisfyToFilter(IntegrationObject.TestConfiguration configuration, TrackedObject iflowTrackedObject,
                                                           String modelStepId, String activity) {
        return configuration == null || checkIfParametersSatisfyToFilter(
            configuration.getRunStepsSelectionStrategy(), configuration.getRunStepsFilter(), iflowTrackedObject, modelStepId, activity
        );
    }

    public static boolean checkIfParametersSatisfyToFilter(IntegrationObject.RecordingConfiguration configuration, TrackedObject iflowTrackedObject,
                                                           String modelStepId, String activity) {
        return configuration == null || checkIfParametersSatisfyToFilter(
            configuration.getRunStepsSelectionStrategy(), configuration.getRunStepsFilter(), iflowTrackedObject, modelStepId, activity
        );
    }

    /**
     * Returns null when every step of the filter exists in the model of its iFlow.
     */
    public static String getWarningAboutNotFoundRunStepIds(Map<String, Set<String>> iflowTechnicalNameToModelStepIds,
                                                           IntegrationObject.TestConfiguration configuration) {
        return configuration == null ? null : getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, configuration.getRunStepsFilter());
    }

    public static String getWarningAboutNotFoundRunStepIds(Map<String, Set<String>> iflowTechnicalNameToModelStepIds,
                                                           IntegrationObject.RecordingConfiguration configuration) {
        return configuration == null ? null : getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, configuration.getRunStepsFilter());
    }

    private static boolean checkIfParametersSatisfyToFilter(RunStepsSelectionStrategy strategy, Set<String> runStepsFilter,
                                                            TrackedObject iflowTrackedObject, String modelStepId, String activity) {
        // No strategy or an empty filter lets every step through.
        if (strategy == null || CollectionUtils.isEmpty(runStepsFilter)) {
            return true;
        }
        // Without a tracked iFlow the name is null, so entries naming an iFlow never match, while
        // entries with an empty iFlow part still can.
        String iflowTechnicalName = iflowTrackedObject != null ? iflowTrackedObject.getName() : null;
        boolean matched = runStepsFilter.stream().anyMatch(entry -> matches(entry, iflowTechnicalName, modelStepId, activity));
        // INCLUDE_RUN_STEPS passes only matched steps, and any other strategy only unmatched ones:
        // filter {S1} and step S2 give matched false, so include returns false and exclude returns
        // true.
        return RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(strategy) == matched;
    }

    private static boolean matches(String entry, String iflowTechnicalName, String modelStepId, String activity) {
        // Empty tokens are kept, so "S1||IF_A" splits into [S1, , IF_A] and the iFlow name stays
        // at index 2.
        String[] parts = StringUtils.splitPreserveAllTokens(entry, '|');
        if (!StringUtils.equals(parts[0], modelStepId)) {
            return false;
        }
        // A missing or empty part matches anything, e.g. "S1|Send" matches step S1 with activity
        // Send in every iFlow; tokens after the third are ignored.
        boolean activityMatches = parts.length < 2 || parts[1].isEmpty() || parts[1].equals(activity);
        boolean iflowMatches = parts.length < 3 || parts[2].isEmpty() || parts[2].equals(iflowTechnicalName);
        return activityMatches && iflowMatches;
    }

    private static String getWarningAboutNotFoundRunStepIds(Map<String, Set<String>> iflowTechnicalNameToModelStepIds, Set<String> runStepsFilter) {
        if (CollectionUtils.isEmpty(runStepsFilter)) {
            return null;
        }
        // A TreeSet sorts the reported entries, so the warning text does not depend on the
        // filter's iteration order.
        Set<String> notFoundEntries = new TreeSet<>();
        for (String entry : runStepsFilter) {
            String[] parts = StringUtils.splitPreserveAllTokens(entry, '|');
            String iflowTechnicalName = parts.length >= 3 ? parts[2] : "";
            // Entries without an iFlow part are searched in all iFlows; a named iFlow missing from
            // the map counts as having no steps, so its entries are reported.
            Collection<Set<String>> candidateStepIds = iflowTechnicalName.isEmpty()
                ? iflowTechnicalNameToModelStepIds.values()
                : List.of(iflowTechnicalNameToModelStepIds.getOrDefault(iflowTechnicalName, Set.of()));
            // Null step id sets in the map are skipped rather than dereferenced.
            boolean found = candidateStepIds.stream().anyMatch(stepIds -> stepIds != null && stepIds.contains(parts[0]));
            if (!found) {
                notFoundEntries.add(entry);
            }
        }
        // E.g. unmatched entries "S9" and "A1|x|IF_B" give "...not found in the iFlow models:
        // A1|x|IF_B, S9".
        return notFoundEntries.isEmpty()
            ? null
            : "The following run steps of the filter were not found in the iFlow models: " + String.join(", ", notFoundEntries);
    }
}
