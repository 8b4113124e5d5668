/*
 * Immutable endpoint description: name, role, protocol, method, address, system.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record EndpointInfo(String name, String role, String protocol, String method, String address, String system) {}
