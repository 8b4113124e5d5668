/*
 * Unchecked exception for the DAO layer, built either from a message alone or from a message and
 * its cause.
 */
package com.garravan.irt.dao.exception;

public class ApplicationDaoException extends RuntimeException {

    public ApplicationDaoException(String message) {
        super(message);
    }

    public ApplicationDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
