package com.garravan.irt.common.dto.sharedresource;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Writes the current content of a shared resource into the iFlows that use it.
 */
@Data
public class UpdateSharedResourceRequest implements Serializable {

    private String sharedResourceId;
    /**
     * Stored as sent; it is null when the body omits it.
     */
    private List<String> integrationFlowIds;
}
