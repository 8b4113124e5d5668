/*
 * Result row that names a transport by its technical id, together with the version, revision and
 * last change date of its tracked object.
 */
package com.garravan.irt.common.model.devops.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ActiveTransportWithOlderObjectVersionResult {

    private String technicalTransportId;

    private String trackedObjectVersion;

    private int trackedObjectRevision;

    private Date trackedObjectLastChangeDate;
}
