/*
 * Immutable value pairing a process id and name with node order and step ids.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import java.util.List;
import java.util.Map;

public record ProcessModel(String id, String name, List<String> nodeOrder, Map<String, String> modelStepIds) {
}
