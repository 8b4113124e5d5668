/*
 * Immutable value of a resource's name, type, version and last-change details.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record ResourceItem(String name, String type, String version, String changedBy, String changedAt) {
}
