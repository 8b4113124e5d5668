/*
 * Unchecked exception whose only state is the message given to RuntimeException.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow;

public class LocalProcessDuplicationException extends RuntimeException {

    public LocalProcessDuplicationException(String message) {
        super(message);
    }
}
