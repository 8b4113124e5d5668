/*
 * Immutable message flow linking sourceRef to targetRef, with its adapter, canonical key and
 * search text.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record MessageFlow(String id, String name, String sourceRef, String targetRef, AdapterInfo adapter, String canonicalKey, String searchText) {}
