package com.garravan.irt.common.model.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Values that correspond to each other on the landscape items of a landscape (e.g. host names);
 * when a parameter value is transported, the value of the source item is replaced by the one of
 * the target item.
 */
@Data
public class ReplacementRule implements Serializable {

    private String name;

    /**
     * Keyed by landscape item id. The LinkedHashMap keeps the items in the order they were put.
     */
    private Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
}
