/*
 * Counts and logs the outcome of each agreement in one action run, plus a closing summary, through
 * the process context. create logs the start and builds the tracker. For each agreement,
 * logItemProcessing must come first, because only it advances the position that every item message
 * shows. The outcome methods then add to one of three counters, which logSummary and
 * anyActionAttempted read.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

import java.util.List;

/**
 * Writes the progress of one agreement action over its agreements into the process log:
 * "[n/total]" per agreement, and a summary of succeeded, failed and skipped agreements. Failures
 * also become warnings of the process.
 */
public final class AgreementActionProgressTracker {

    private final AgreementActionProcessContext context;
    private final int totalItems;
    private final String actionName;
    /**
     * Position of the agreement in progress. It starts at zero, so the first logItemProcessing
     * shows 1.
     */
    private int currentItem;
    private int succeeded;
    private int failed;
    private int skipped;

    private AgreementActionProgressTracker(AgreementActionProcessContext context, int totalItems, String actionName) {
        this.context = context;
        this.totalItems = totalItems;
        this.actionName = actionName;
    }

    public static AgreementActionProgressTracker create(AgreementActionProcessContext context, int totalItems, String actionName) {
        context.logProgress(String.format("Starting to %s %d agreement(s)", actionName, totalItems));
        return new AgreementActionProgressTracker(context, totalItems, actionName);
    }

    public void logItemProcessing(String itemName, String step) {
        // With three agreements, the second call logs "[2/3] Agreement 'A': ...". Every later
        // message for A repeats 2 until the next call.
        currentItem++;
        context.logProgress(String.format("[%d/%d] Agreement '%s': %s", currentItem, totalItems, itemName, step));
    }

    public void logItemSuccess(String itemName, long processingTimeMillis) {
        succeeded++;
        context.logProgress(String.format("[%d/%d] Agreement '%s': %s completed in %d ms", currentItem, totalItems, itemName, actionName, processingTimeMillis));
    }

    public void logItemFailed(String itemName, String errorMessage) {
        failed++;
        context.logProgress(String.format("[%d/%d] Agreement '%s': %s failed. %s", currentItem, totalItems, itemName, actionName, errorMessage));
        // The warning gets the bare error message, without the position or the agreement name.
        context.appendToWarningMessage(errorMessage);
    }

    public void logItemSkipped(String itemName, String reason) {
        skipped++;
        context.logProgress(String.format("[%d/%d] Agreement '%s': skipped, %s", currentItem, totalItems, itemName, reason));
    }

    public void logB2BScenarioUpdate(String itemName, int b2bScenariosCount, String b2bScenarioNames) {
        context.logProgress(String.format("[%d/%d] Agreement '%s': %d B2B scenario(s) updated: %s",
            currentItem, totalItems, itemName, b2bScenariosCount, b2bScenarioNames));
    }

    public void logB2BScenariosAlreadyUpdated(String itemName, List<String> b2bScenarioNames) {
        context.logProgress(String.format("[%d/%d] Agreement '%s': B2B scenario(s) already up to date: %s",
            currentItem, totalItems, itemName, String.join(", ", b2bScenarioNames)));
    }

    /**
     * Counts cover only the agreements that were reported, so they need not add up to the total.
     * For example: 2 succeeded, 0 failed, 1 skipped of 3.
     */
    public void logSummary() {
        context.logProgress(String.format("Agreement %s finished: %d succeeded, %d failed, %d skipped of %d",
            actionName, succeeded, failed, skipped, totalItems));
    }

    /**
     * True when the action was tried on at least one agreement, whether it worked or not.
     */
    public boolean anyActionAttempted() {
        // Skipped agreements do not count, so a run that skipped everything returns false.
        return succeeded + failed > 0;
    }
}
