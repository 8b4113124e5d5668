package com.garravan.irt.service.b2b.execution;

import com.garravan.irt.common.progress.ProgressLogger;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for tracking progress of business entity operations.
 * Provides consistent progress logging for batch operations.
 */
@RequiredArgsConstructor
@Slf4j
public class BusinessEntityProgressTracker {

    private final ProgressLogger progressLogger;
    private final int totalItems;
    private final String actionName;
    private final String itemType;
    /**
     * Counts items whose processing has started. Item processing increments it, and success and
     * failure only read it, so an item's result line shows the same index as its start line.
     */
    private final AtomicInteger processedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);

    /**
     * Factory method to create a new progress tracker with initial message.
     */
    public static BusinessEntityProgressTracker create(ProgressLogger progressLogger, int totalItems,
                                                       String actionName, String itemType) {
        BusinessEntityProgressTracker businessEntityProgressTracker = new BusinessEntityProgressTracker(progressLogger, totalItems, actionName, itemType);
        businessEntityProgressTracker.logStart();
        return businessEntityProgressTracker;
    }

    private void logStart() {
        String itemText = getPluralizedItemText(totalItems);
        progressLogger.logProgress(String.format("Processing %d %s to %s", totalItems, itemText, actionName));
        log.debug("Starting to {} {} {}", actionName, totalItems, itemText);
    }

    /**
     * Logs progress when starting to process an item.
     *
     * @param itemName The name of the item being processed
     * @param itemType The type of the item
     * @param details  Brief description of the operation
     */
    public void logItemProcessing(String itemName, String itemType, String details) {
        // The returned value becomes this item's position. With three items the lines read "1/3",
        // "2/3", "3/3". Calls past totalItems still increment, giving "4/3".
        int currentCount = processedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Processing %s '%s' - %s",
                currentCount, totalItems, itemType, itemName, details));
    }

    /**
     * Logs successful completion of an item.
     *
     * @param itemName         The name of the completed item
     * @param itemType         The type of the item
     * @param processingTimeMs Processing time in milliseconds
     */
    public void logItemSuccess(String itemName, String itemType, long processingTimeMs) {
        // Not incremented: success reports the index taken by the latest processing call, so it
        // assumes one item is handled at a time.
        int currentCount = processedCount.get();
        successCount.incrementAndGet();
        String pastTense = getPastTense(actionName);
        progressLogger.logProgress(String.format("%d/%d: %s '%s' successfully %s in %d ms",
                currentCount, totalItems, capitalizeFirst(itemType), itemName, pastTense, processingTimeMs));
    }

    /**
     * Logs failure for an item.
     *
     * @param itemName     The name of the failed item
     * @param itemType     The type of the item
     * @param errorMessage Error message
     */
    public void logItemFailed(String itemName, String itemType, String errorMessage) {
        int currentCount = processedCount.get();
        failedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Failed to %s %s '%s' - %s",
                currentCount, totalItems, actionName, itemType, itemName, errorMessage));
    }

    /**
     * Declared after the methods but still initialized with the other fields at construction, so
     * its position does not matter.
     */
    private final AtomicInteger failedCount = new AtomicInteger(0);

    /**
     * Logs final summary statistics.
     */
    public void logSummary() {
        String totalText = getPluralizedItemText(totalItems);
        // A count of exactly 1 gives the singular form; 0 and 2 both give the plural, e.g. "0
        // entitys" for item type "entity".
        String successText = getPluralizedItemText(getSuccessCount());
        String failedText = getPluralizedItemText(getFailedCount());
        String actionPastTense = getPastTense(actionName);
        progressLogger.logProgress(String.format("%s %s statistics:%n" +
                        "\tTotal count: %d %s%n" +
                        "\tSuccessfully completed: %d %s%n" +
                        "\tFailed: %d %s%n",
                capitalizeFirst(actionPastTense),
                capitalizeFirst(itemType),
                totalItems, totalText,
                getSuccessCount(), successText,
                getFailedCount(), failedText));
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    private String getPluralizedItemText(int count) {
        // Only appends "s", so an item type that does not take a plain "s" plural comes out as-is
        // plus "s".
        return count == 1 ? itemType : itemType + "s";
    }

    private String capitalizeFirst(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private String getPastTense(String action) {
        // Simple past tense conversion for common verbs
        return switch (action.toLowerCase()) {
            case "create" -> "created";
            case "delete" -> "deleted";
            default -> action + (action.toLowerCase().endsWith("e") ? "d" : "ed");
        };
    }
}
