/*
 * Request carrying a list of tracked object names.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SuggestAncestorsRequest implements Serializable {

    private List<String> trackedObjectNames;
}
