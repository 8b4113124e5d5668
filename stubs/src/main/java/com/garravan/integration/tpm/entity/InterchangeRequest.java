// Stands in for InterchangeRequest of the maker's Trading Partner Management client library (the search criteria for interchanges; unset criteria match everything).
package com.garravan.integration.tpm.entity;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class InterchangeRequest {

    private Date leftBoundDate;

    private Date rightBoundDate;

    private List<String> overallStatuses;

    private List<String> processingStatuses;

    private String agreedSenderIdentiferAtSenderSide;

    private String agreedSenderIdentiferQualifierAtSenderSide;

    private String agreedReceiverIdentiferAtSenderSide;

    private String agreedReceiverIdentiferQualifierAtSenderSide;

    private String agreedSenderIdentiferAtReceiverSide;

    private String agreedSenderIdentiferQualifierAtReceiverSide;

    private String agreedReceiverIdentiferAtReceiverSide;

    private String agreedReceiverIdentiferQualifierAtReceiverSide;

    private String senderAdapterType;

    private String senderDocumentStandard;

    private String senderMessageType;

    private String receiverDocumentStandard;

    private String receiverMessageType;

    public InterchangeRequest(Date leftBoundDate) {
        this.leftBoundDate = leftBoundDate;
    }
}
