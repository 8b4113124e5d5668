/*
 * Custom mappings to save for one migration composite landscape; the list defaults to empty rather
 * than null.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UpdateCustomMappingsRequest implements Serializable {

    private String migrationCompositeLandscapeId;
    private List<CustomMappingData> customMappings = new ArrayList<>();
}
