/*
 * Request for the module management report, naming the agent and optionally some of its
 * integration object ids.
 */
package com.garravan.irt.testing.scenariopreparation.pi.report.dto;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The PI agent whose channels are reported, optionally narrowed to some of its integration objects.
 */
@Data
public class BuildModuleManagementReportRequest {

    private String agentId;
    private List<String> integrationObjectIds;

    /**
     * Rejects a blank agent id and any blank entry in the id list; a null or empty list passes.
     */
    public void validate() {
        if (StringUtils.isBlank(agentId)) {
            throw new ApplicationException("Agent of the module management report must be defined");
        }
        if (integrationObjectIds != null && integrationObjectIds.stream().anyMatch(StringUtils::isBlank)) {
            throw new ApplicationException("Integration object ids of the module management report must not be blank");
        }
    }
}
