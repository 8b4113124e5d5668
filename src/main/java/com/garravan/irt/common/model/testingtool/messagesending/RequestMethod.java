/*
 * The HTTP methods a saved send-message request can use, each holding its method name as a string.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import lombok.Getter;

@Getter
public enum RequestMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE");

    // The HTTP method name.
    private final String method;

    RequestMethod(String method) {
        this.method = method;
    }
}
