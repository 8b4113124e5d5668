/*
 * Unchecked, message-only error, declared by the SWC id mapping lookup.
 */
package com.garravan.irt.common.exception;

public class SwcMappingNotFoundException extends ApplicationException {

    public SwcMappingNotFoundException(String message) {
        super(message);
    }
}
