package com.garravan.irt.common.model.ctt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * To which runtime locations an iFlow is distributed; stored as JSON payload of its tracked
 * object.
 */
@Data
public class CpiIFlowDistributionConfig implements Serializable {

    /**
     * One shared mapper; it is never reconfigured here, so concurrent writes can share it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String iFlowTechnicalName;

    private List<String> runtimeLocationIds = new ArrayList<>();

    public static byte[] getPayloadFromCpiIFlowDistributionConfig(CpiIFlowDistributionConfig cpiIFlowDistributionConfig) throws IOException {
        // Jackson failures surface as IOException; a null config is written as the JSON text null.
        return OBJECT_MAPPER.writeValueAsBytes(cpiIFlowDistributionConfig);
    }
}
