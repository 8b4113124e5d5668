package com.garravan.irt.common.dto.response;

import com.garravan.diff.core.dto.DiffLine;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The diff of two iFlow versions grouped by the iFlow element each line belongs to.
 */
@Data
public class ComparisonResultIFlowsPartsResponse {

    /**
     * One map for the old version and one for the new, each keyed by element name.
     */
    private Map<String, List<DiffLine>> oldElementNameToDiffLinesMap;
    private Map<String, List<DiffLine>> newElementNameToDiffLinesMap;
}
