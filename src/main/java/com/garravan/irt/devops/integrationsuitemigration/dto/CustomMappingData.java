package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The object of the migration landscape and the name of its ancestor on the target landscape,
 * when the user mapped them by hand.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomMappingData implements Serializable {

    /**
     * Id of the tracked object in the migration landscape. The name is carried alongside it.
     */
    private String trackedObjectId;
    private String trackedObjectName;
    /**
     * Only the ancestor's name is kept, not an id on the target landscape.
     */
    private String ancestorName;
}
