package com.garravan.irt.pro.ejbclient.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A transport of the PI/PO system with the tracked object versions it carries.
 */
@Getter
@Setter
public class ProTransport {

    private String transportId;
    private List<String> trackedObjectVersionIds = new ArrayList<>();
}
