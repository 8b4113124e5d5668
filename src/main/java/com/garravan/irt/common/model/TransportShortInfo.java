/*
 * Light view of a transport, built from a full Transport or field by field; equality and toString
 * include GeneralShortInfo's fields as well as the three added here.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TransportShortInfo extends GeneralShortInfo {

    private String technicalTransportId;

    private String name;

    private TransportStatus status;

    public TransportShortInfo(Transport transport) {
        // Copies the values at construction, so later changes to the transport are not reflected;
        // a null transport throws NullPointerException here.
        super(transport.getId());
        this.technicalTransportId = transport.getTechnicalTransportId();
        this.name = transport.getName();
        this.status = transport.getStatus();
    }
}
