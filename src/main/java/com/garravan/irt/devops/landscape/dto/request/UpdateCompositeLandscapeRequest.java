/*
 * Request to update a composite landscape through one update per binary landscape. validate throws
 * at the first problem it finds, unlike the create request, which collects them all.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.exception.ApplicationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class UpdateCompositeLandscapeRequest implements Serializable {

    private String compositeLandscapeId;
    private String organizationId;
    private String requestedBy;
    private boolean reconfigureForcibly;
    private List<UpdateBinaryLandscapeRequest> updateBinaryLandscapeRequests = new ArrayList<>();

    public void validate() {
        if (StringUtils.isBlank(compositeLandscapeId)) {
            throw new ApplicationException("Composite landscape update request is not valid: compositeLandscapeId is required");
        }
        // A null or empty list fails, and so does any entry with a blank landscapeId; both cases
        // give the same message.
        if (CollectionUtils.isEmpty(updateBinaryLandscapeRequests)
            || updateBinaryLandscapeRequests.stream().anyMatch(request -> StringUtils.isBlank(request.getLandscapeId()))) {
            throw new ApplicationException("Composite landscape update request is not valid: every binary landscape needs its landscapeId");
        }
    }
}
