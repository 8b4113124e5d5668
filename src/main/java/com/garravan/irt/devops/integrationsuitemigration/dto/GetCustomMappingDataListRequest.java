/*
 * Request with the migration composite landscape id and the tracked object ids whose custom
 * mappings are wanted.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class GetCustomMappingDataListRequest implements Serializable {

    private String migrationCompositeLandscapeId;
    private List<String> trackedObjectIds;
}
