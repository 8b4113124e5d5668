package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver of the integrated configuration: serviceName is the receiver CommunicationComponentID
 * as text.
 */
@Getter
@Setter
@ToString
public class ReceiverSettings implements Serializable {

    private String serviceName;

    private String conditionAsString;

    private boolean excluded;

    /**
     * Starts empty, so a new receiver has no interfaces rather than a null list.
     */
    private List<InterfaceSettings> interfaceSettingsList = new ArrayList<>();
}
