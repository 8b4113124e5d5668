/*
 * Serializable description of where test case messages come from, built with the Lombok builder or
 * set field by field. The unknown factory gives an instance whose only set field is the fallback
 * description.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Where the messages of a test case come from (recording, migration, merging).
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SourceOfData implements Serializable {

    private static final String UNKNOWN_DESCRIPTION = "Unknown source of data";

    private TestCaseSourceDataType testCaseSourceDataType;

    private String integrationObjectName;

    private String sourceOfDataFormattedDescription;

    private boolean hasManuallyAppendedMessages;

    private Date creationDate;

    private Date lastChangeDate;

    /**
     * Every other field keeps its default: null for the type, name and dates, and false for the
     * manually appended messages flag.
     */
    public static SourceOfData unknown() {
        return SourceOfData.builder()
            .sourceOfDataFormattedDescription(UNKNOWN_DESCRIPTION)
            .build();
    }
}
