/*
 * Holds the immutable agency, scheme and id of an alternative partner, built by parsing a tracked
 * object name.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class AlternativePartnerKey {

    private final String agency;

    private final String scheme;

    private final String id;

    /**
     * Parses a tracked object name of an alternative partner, "agency|scheme|id"; the id may
     * itself contain "|".
     */
    public static AlternativePartnerKey prepareAlternativePartnerKey(String objectName) {
        // The limit of 3 keeps any later "|" inside the id: "a|b|c|d" gives agency a, scheme b and
        // id "c|d". The pipe is escaped because split takes a regex.
        String[] parts = objectName.split("\\|", 3);
        // Fewer than three parts, such as "a|b", is rejected. "a||" passes with an empty scheme
        // and an empty id, and a null name throws NullPointerException.
        if (parts.length < 3) {
            throw new IllegalArgumentException("Alternative partner name must have the form agency|scheme|id: " + objectName);
        }
        return new AlternativePartnerKey(parts[0], parts[1], parts[2]);
    }
}
