/*
 * Holds the outcome of one transport validation: a flag that starts true and an error list that
 * starts empty, created from outside only through valid().
 */
package com.garravan.irt.devops.transport.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TransportValidationResult implements Serializable {

    private boolean valid = true;

    /**
     * Final, so Lombok generates only a getter; errors are added to the returned list.
     */
    private final List<String> validationErrors = new ArrayList<>();

    public static TransportValidationResult valid() {
        return new TransportValidationResult();
    }
}
