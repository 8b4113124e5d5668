package com.garravan.irt.pro.simplequery.dto;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The software component versions of a PI/PO system: the name of each SWC version id, and for
 * each id all ids that belong to the same software component.
 */
public record SwcMappingObjectDto(Map<String, String> swcIdToSwcNameMap, Map<String, LinkedHashSet<String>> swcIdsMapping) {
}
