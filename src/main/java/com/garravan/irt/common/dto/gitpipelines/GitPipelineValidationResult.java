package com.garravan.irt.common.dto.gitpipelines;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What the Git pipeline wrote about an iFlow into its pipeline-validation.txt.
 */
@Getter
@ToString
@AllArgsConstructor
public class GitPipelineValidationResult {

    private final Status status;

    /**
     * This is text read from the file. With FILE_NOT_FOUND or VALIDATION_DISABLED there is no file
     * to read it from.
     */
    private final String pipelineValidationContent;

    public enum Status {
        VALIDATION_DISABLED,
        FILE_NOT_FOUND,
        SUCCESS,
        FAILED
    }
}
