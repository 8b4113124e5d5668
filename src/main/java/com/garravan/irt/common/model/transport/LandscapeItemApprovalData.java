package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Approval state of a transport for one target landscape item.
 */
@Data
public class LandscapeItemApprovalData implements Serializable {

    /**
     * Transport's approval map is keyed by this same landscape item id.
     */
    private String landscapeItemId;

    private LandscapeItemStatus landscapeItemStatus;

    private String reviewer;

    private String reviewerComment;

    private Date approvalDate;
}
