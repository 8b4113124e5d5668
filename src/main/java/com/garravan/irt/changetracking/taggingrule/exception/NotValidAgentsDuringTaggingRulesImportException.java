package com.garravan.irt.changetracking.taggingrule.exception;

import java.util.List;

import lombok.Getter;

/**
 * Imported tagging rules name agents by system id; the ids that this organization lacks are
 * returned to the caller.
 */
@Getter
public class NotValidAgentsDuringTaggingRulesImportException extends RuntimeException {

    /**
     * The system ids from the import that are not among the organization's agents.
     */
    private final List<String> expectedSystemIds;

    public NotValidAgentsDuringTaggingRulesImportException(String message, List<String> expectedSystemIds) {
        super(message);
        // Kept as given, so later changes to the caller's list show here.
        this.expectedSystemIds = expectedSystemIds;
    }
}
