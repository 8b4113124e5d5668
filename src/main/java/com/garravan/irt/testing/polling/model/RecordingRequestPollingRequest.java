/*
 * Ties a recording request to the shared entity polling state in AbstractEntityPollingRequest and
 * returns the recording request as the owner entity. toString prints only its id, status and
 * finished flag.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.Date;

import lombok.Getter;

@Getter
public class RecordingRequestPollingRequest extends AbstractEntityPollingRequest {

    private final RecordingRequest recordingRequest;

    public RecordingRequestPollingRequest(String ownerGlobalPoolingRequestId, Date startDate, RecordingRequest recordingRequest) {
        super(ownerGlobalPoolingRequestId, startDate);
        this.recordingRequest = recordingRequest;
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return recordingRequest;
    }

    @Override
    public String toString() {
        // Calls getId on the recording request, so toString needs a non-null recording request.
        return "RecordingRequestPollingRequest{recordingRequest.id=" + recordingRequest.getId() + ", status=" + status + ", finished=" + finished + '}';
    }
}
