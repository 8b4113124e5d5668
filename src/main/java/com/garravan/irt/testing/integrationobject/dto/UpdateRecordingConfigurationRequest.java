package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import lombok.ToString;

/**
 * The whole recording configuration of an integration object as the UI edits it.
 */
@ToString(callSuper = true)
public class UpdateRecordingConfigurationRequest extends RecordingConfigurationV1 {
}
