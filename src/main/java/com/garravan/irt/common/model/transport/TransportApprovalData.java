/*
 * Builder-made, value-equal record of one approval step of a transport: who reviewed it, their
 * comment, when they did so, and the resulting status.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of the approval history of a transport.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransportApprovalData implements Serializable {

    private String reviewer;

    private String reviewerComment;

    private Date approvalDate;

    private TransportApprovalStatus transportApprovalStatus;
}
