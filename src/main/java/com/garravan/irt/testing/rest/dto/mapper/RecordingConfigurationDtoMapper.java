/*
 * Converts an UpdateRecordingConfigurationRequest into the model's recording configuration by
 * handing it to the public API struct mapper, so the request type must be a
 * RecordingConfigurationV1 for that call to compile.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingConfigurationRequest;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;

public interface RecordingConfigurationDtoMapper {

    /**
     * All methods are default methods, so an empty anonymous class is enough for the shared
     * instance.
     */
    RecordingConfigurationDtoMapper INSTANCE = new RecordingConfigurationDtoMapper() {
    };

    default IntegrationObject.RecordingConfiguration updateRecordingConfigurationRequestToRecordingConfiguration(UpdateRecordingConfigurationRequest request) {
        // A null request gives null, because the struct mapper returns null for a null source.
        return RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationV1ToRecordingConfiguration(request);
    }
}
