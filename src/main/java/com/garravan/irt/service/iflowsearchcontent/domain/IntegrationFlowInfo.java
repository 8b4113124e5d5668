/*
 * Immutable flow metadata: name, package name, version, changedBy, changedAt.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

public record IntegrationFlowInfo(String name, String packageName, String version, String changedBy, String changedAt) {}
