/*
 * Immutable adapter settings: component, protocol and version fields, direction, system, address,
 * HTTP method and credential name.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record AdapterInfo(String componentType, String transportProtocol, String messageProtocol, String transportProtocolVersion, String messageProtocolVersion, String componentVersion, String direction, String system, String address, String httpMethod, String credentialName) {}
