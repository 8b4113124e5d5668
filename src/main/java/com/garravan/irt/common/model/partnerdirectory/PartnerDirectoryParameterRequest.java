package com.garravan.irt.common.model.partnerdirectory;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A Partner Directory entry with its value: text for string parameters, bytes or text for binary
 * ones.
 */
@Getter
@Setter
@ToString
public class PartnerDirectoryParameterRequest {

    private PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata;

    /**
     * value and valueBytes are both kept out of toString, so entry contents are not logged.
     */
    @ToString.Exclude
    private String value;

    @ToString.Exclude
    private byte[] valueBytes;
}
