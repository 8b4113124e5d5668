/*
 * Bundles the normalized JSON tree with three text renderings: verbose, flow structure and message
 * flows.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import com.fasterxml.jackson.databind.node.ObjectNode;

public record NormalizationResult(ObjectNode normalizedJson, String verboseNormalizedText, String iflowStructureNormalizedText, String messageFlowsNormalizedText) {}
