package com.garravan.irt.testing.testcase.creation.dto;

import lombok.ToString;

/**
 * A message file uploaded for a B2B scenario; the B2B data is read from the payload itself.
 */
@ToString(callSuper = true)
public class B2BScenarioUploadedMessageDto extends AbstractUploadedMessageDto {
}
