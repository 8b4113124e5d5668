package com.garravan.irt.rest.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Body of every REST response: the data, or the error with its type and trace id, and what the
 * current user may do with the data. Built fluently from create().
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseDto {

    private Object data;

    private String message;

    private String errorType;

    private String traceId;

    private Object additionalData;

    /**
     * Boxed, so NON_NULL leaves it out of the JSON until editable() is called; a primitive would
     * always be written.
     */
    private Boolean editable;

    private UserPermissions userPermissions;

    // Written as top-level fields of the response, beside data.
    @Getter(onMethod_ = @JsonAnyGetter)
    private Map<String, Object> customProperties;

    public static ResponseDto create() {
        return new ResponseDto();
    }

    public ResponseDto data(Object data) {
        this.data = data;
        return this;
    }

    public ResponseDto message(String message) {
        this.message = message;
        return this;
    }

    public ResponseDto errorType(String errorType) {
        this.errorType = errorType;
        return this;
    }

    public ResponseDto traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public ResponseDto additionalData(Object additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    public ResponseDto editable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public ResponseDto userPermissions(UserPermissions userPermissions) {
        this.userPermissions = userPermissions;
        return this;
    }

    public ResponseDto customProperty(String name, Object value) {
        // Created on first use, so a response without custom properties writes none of them.
        if (customProperties == null) {
            customProperties = new LinkedHashMap<>();
        }
        // A repeated name overwrites the earlier value; the output keeps insertion order.
        customProperties.put(name, value);
        return this;
    }
}
