/*
 * Mutable holder, through Lombok accessors, for the outcome of resending one message and its
 * identifiers.
 */
package com.garravan.irt.service.supporttool.dto;

import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpStatusCode;

@Getter
@Setter
public class ResendCpiMessageResponse {

    private String body;
    private String correlationId;
    private String messageProcessingLogId;
    private HttpStatusCode httpStatus;
    private String customErrorMessage;
}
