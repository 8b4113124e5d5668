package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The dual stack objects (sender agreement, receiver agreements, interface determinations) that
 * belong to one receiver determination.
 */
@Getter
@Setter
public class DualStackData {

    private IntegrationObject receiverDetermination;

    private IntegrationObject senderAgreement;

    private List<IntegrationObject> receiverAgreements = new ArrayList<>();

    private List<IntegrationObject> interfaceDeterminations = new ArrayList<>();
}
