package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The agreements (sender agreement, receiver agreements) that belong to one receiver
 * determination.
 */
@Getter
@Setter
public class DualStackData {

    private IntegrationObject senderAgreement;

    /**
     * Starts as an empty list, so agreements can be added without a null check; the sender
     * agreement stays null until set.
     */
    private List<IntegrationObject> receiverAgreements = new ArrayList<>();
}
