/*
 * Unchecked error whose message names the system URL and asks the user to install the transport
 * dependencies and retry.
 */
package com.garravan.irt.common.exception;

public class MissingDependenciesForTransportFunctionalityException extends ApplicationException {

    public MissingDependenciesForTransportFunctionalityException(String systemUrl) {
        // String.format inserts the URL verbatim, so a null URL appears as the text null.
        super(String.format(
            "The system %s lacks the dependencies that the transport functionality needs. Install them on the system and try again.",
            systemUrl
        ));
    }
}
