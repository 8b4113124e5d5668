package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;

import lombok.Data;

/**
 * Replaces an active transport by a new one with the latest versions of its objects.
 */
@Data
public class CreateTransportWithLatestVersionsRequest implements Serializable {

    private String transportId;
    /**
     * Name the new transport gets, next to transportId of the one it replaces.
     */
    private String transportWithLatestVersionsName;
}
