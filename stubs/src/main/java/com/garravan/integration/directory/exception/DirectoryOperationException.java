// Stands in for DirectoryOperationException of the maker's PI Integration Directory client library.
package com.garravan.integration.directory.exception;

public class DirectoryOperationException extends Exception {

    public DirectoryOperationException(String message) {
        super(message);
    }
}
