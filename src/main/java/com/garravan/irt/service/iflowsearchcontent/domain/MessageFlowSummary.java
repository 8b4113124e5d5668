/*
 * Adapter fields of a message flow grouped under a canonical key, with an int occurrences count.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record MessageFlowSummary(String canonicalKey, String componentType, String transportProtocol, String messageProtocol, String transportProtocolVersion, String messageProtocolVersion, String direction, String system, String address, String httpMethod, int occurrences) {}
