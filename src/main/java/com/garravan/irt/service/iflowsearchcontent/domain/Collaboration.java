/*
 * Immutable pair of a collaboration's name and documentation text.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record Collaboration(String name, String documentation) {}
