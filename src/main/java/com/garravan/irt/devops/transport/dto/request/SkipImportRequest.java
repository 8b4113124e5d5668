/*
 * A serializable request naming a transport and a target landscape item.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class SkipImportRequest implements Serializable {

    private String transportId;
    private String targetLandscapeItemId;
}
