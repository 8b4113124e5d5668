/*
 * Immutable top-level normalized flow: metadata, participants, full and summarized message flows,
 * resources, parameter, credential and certificate names, endpoints, processes and two string
 * lookup maps.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import java.util.List;
import java.util.Map;

public record NormalizedIntegrationFlow(IntegrationFlowInfo iflow, Collaboration collaboration, List<Participant> participants, List<MessageFlow> messageFlows, List<MessageFlowSummary> optimizedMessageFlows, List<ResourceItem> resources, List<String> externalParameters, List<String> credentials, List<String> certificates, List<EndpointInfo> endpoints, List<EndpointInfo> exposedEndpoints, List<ProcessModel> processes, Map<String,String> participantProcessRefs, Map<String,String> processIndex) {}
