/*
 * Body of the recording request endpoint, passed to RecordingRequestService together with the
 * caller's organization id.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class RecordingRequestCreationRequestV1 implements Serializable {

    /**
     * The lists start empty, so a body that leaves them out yields empty lists.
     */
    private List<RecordingRequestModelV1> recordingRequestModels = new ArrayList<>();
    private boolean activateChangeList;
    private List<String> integrationObjectIdsWithPassword = new ArrayList<>();
    private boolean doNotUpdateModules;
}
