/*
 * Immutable value holding a participant's id, name and integration flow type.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record Participant(String id, String name, String integrationFlowType) {
}
