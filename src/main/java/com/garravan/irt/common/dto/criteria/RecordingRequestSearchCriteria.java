/*
 * Holds the filters for finding recording requests of one organization, passed on to the
 * superclass, by recording request ids or by test run ids.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class RecordingRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> recordingRequestIds;
    private List<String> testRunIds;

    public RecordingRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
