package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * Shape of the Cloud Integration iFlows that a PI object is migrated into.
 */
public enum ProfileType {
    POINT_TO_POINT,
    LOCAL_PROCESSES,
    B2B_SCENARIO,
    PIPELINE_ALL,
    PIPELINE_INBOUND,
    PIPELINE_INBOUND_CONVERSION,
    PIPELINE_OUTBOUND;

    /**
     * A null profile gives false.
     */
    public static boolean isB2bScenarioOrPipelineOutbound(ProfileType profileType) {
        return profileType == B2B_SCENARIO || profileType == PIPELINE_OUTBOUND;
    }

    /**
     * A null profile gives false; file content conversion uses this to skip receiver scripts.
     */
    public static boolean isPipelineInboundProcessingOrConversionProfile(ProfileType profileType) {
        return profileType == PIPELINE_INBOUND || profileType == PIPELINE_INBOUND_CONVERSION;
    }
}
