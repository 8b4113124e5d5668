/*
 * Reports whether a test mail succeeded and, when it failed, the error message.
 */
package com.garravan.irt.rest.dto;

import lombok.Data;

@Data
public class TestEmailResponseDto {

    private boolean success;

    private String errorMessage;
}
