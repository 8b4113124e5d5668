package com.garravan.irt.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The test data files of one Groovy test method and the highest file index used so far.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyTestMethodData {

    /**
     * These defaults hold for the no-args constructor; the all-args constructor stores whatever it
     * is given, including null.
     */
    private Integer maxFileIndex = 0;

    private List<String> testDataFilePaths = new ArrayList<>();
}
