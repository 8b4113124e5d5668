package com.garravan.irt.common.model.partnerdirectory;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entries of one partner (pid) to create or update at once; with copyFromSource a blank binary
 * value is taken from the stored source parameter.
 */
@Getter
@Setter
@ToString
public class PartnerDirectoryParameterBatchRequest {

    private String pid;

    private boolean copyFromSource;

    /**
     * Each request belongs to the pid above. The list starts empty rather than null.
     */
    private List<PartnerDirectoryParameterRequest> partnerDirectoryParameterRequests = new ArrayList<>();
}
