package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import java.io.Serializable;

import lombok.Data;

/**
 * One recording to start on an integration object; without a recording configuration the
 * object's own one is used.
 */
@Data
public class RecordingRequestModelV1 implements Serializable {

    private String agentObjectId;
    private String testRunId;
    private FetchPolicyType fetchPolicy;
    /**
     * This flag is boxed and may be null, unlike the primitive flag of the same name on
     * RunTestsRequestV1.
     */
    private Boolean updateChannelsWithPassword;
    private RecordingConfigurationV1 recordingConfiguration;
}
