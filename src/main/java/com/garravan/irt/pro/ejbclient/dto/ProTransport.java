package com.garravan.irt.pro.ejbclient.dto;

import com.garravan.irt.common.model.transport.XiReferenceMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A transport of the PI/PO system with the tracked object versions it carries; as the system lists
 * it, with the object versions it holds (references) and its own description (payload).
 */
@Getter
@Setter
public class ProTransport {

    private String transportId;
    private List<String> trackedObjectVersionIds = new ArrayList<>();
    private String name;
    private Date lastChangeDate;
    private String changedBy;
    private List<XiReferenceMetadata> references = new ArrayList<>();
    private byte[] payload;
}
