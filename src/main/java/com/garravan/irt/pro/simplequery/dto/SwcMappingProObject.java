/*
 * A ProObject that also carries the software component version mapping, which is passed in through
 * the constructor and only read afterwards, since the field is final and has only a getter.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;

@Getter
public class SwcMappingProObject extends ProObject {

    private final SwcMappingObjectDto swcMappingObjectDto;

    public SwcMappingProObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changedBy,
                               SwcMappingObjectDto swcMappingObjectDto) {
        super(id, versionId, objectType, lastChangeDate, changedBy);
        this.swcMappingObjectDto = swcMappingObjectDto;
    }
}
