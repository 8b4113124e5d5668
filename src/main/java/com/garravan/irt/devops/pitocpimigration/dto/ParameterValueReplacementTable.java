package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Rows of values that replace each other in iFlow parameters; every row maps an agent id to the
 * value used on that agent.
 */
@Data
@NoArgsConstructor
public class ParameterValueReplacementTable implements Serializable {

    private List<Row> rows = new ArrayList<>();

    /**
     * A LinkedHashMap keeps the agent ids in insertion order; it is already Serializable, so Row
     * does not declare it.
     */
    public static class Row extends LinkedHashMap<String, Cell> {
    }

    @Data
    @NoArgsConstructor
    public static class Cell implements Serializable {

        private String value;
    }
}
