/*
 * Request to create a composite landscape from a list of binary landscape requests. validate()
 * gathers every problem first and then throws one ApplicationException that lists them line by
 * line.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class CreateCompositeLandscapeRequest implements Serializable {

    private String newCompositeLandscapeId;
    private String organizationId;
    private String requestedBy;
    private Platform platform;
    /**
     * Defaults to LATEST_VERSION, so only an explicit null fails validation.
     */
    private TransportWorkflow transportWorkflow = TransportWorkflow.LATEST_VERSION;
    private List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests = new ArrayList<>();

    public void validate() {
        List<String> problems = new ArrayList<>();
        if (StringUtils.isBlank(newCompositeLandscapeId)) {
            problems.add("newCompositeLandscapeId is required");
        }
        if (platform == null) {
            problems.add("platform is required");
        }
        if (transportWorkflow == null) {
            problems.add("transportWorkflow is required");
        }
        // The platform match runs only when the list is non-empty and the platform is set, so a
        // missing platform is reported once rather than again for each landscape. For example,
        // platform CPI with one binary request of API_MANAGEMENT gives the mismatch problem.
        if (CollectionUtils.isEmpty(createBinaryLandscapeRequests)) {
            problems.add("at least one binary landscape is required");
        } else if (platform != null && createBinaryLandscapeRequests.stream().anyMatch(request -> !platform.equals(request.getPlatform()))) {
            problems.add("all binary landscapes must have the platform of the composite landscape");
        }
        if (!problems.isEmpty()) {
            throw new ApplicationException("Composite landscape creation request is not valid:\n" + String.join("\n", problems));
        }
    }
}
