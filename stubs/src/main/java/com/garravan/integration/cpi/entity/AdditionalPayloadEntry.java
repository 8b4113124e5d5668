// Stands in for AdditionalPayloadEntry of the maker's Cloud Integration client library: a payload kept beside a message processing log.
package com.garravan.integration.cpi.entity;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AdditionalPayloadEntry {

    private String id;

    private String uniqueId;

    private String modelStepId;

    private String activity;

    private Date date;

    private PayloadType payloadType;

    public enum PayloadType {
        MPL_ATTACHMENT,
        PERSISTED_MESSAGE,
        DATA_STORE_ENTRY
    }
}
