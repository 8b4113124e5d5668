/*
 * Flattens a header map into a list of name and value pairs in the map's iteration order; a null
 * map gives an empty list.
 */
package com.garravan.irt.common.model.testingtool.messagesending.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Header {

    private String name;

    private String value;

    /**
     * A header with several values gives one entry per value.
     */
    public static List<Header> fromMap(Map<String, Object> headers) {
        List<Header> result = new ArrayList<>();
        if (headers == null) {
            return result;
        }
        headers.forEach((name, value) -> {
            // A collection value gives one Header per element, so {"Accept": ["a", "b"]} gives two
            // Headers named Accept, with values "a" and "b"; null elements and null values keep a
            // null value, and any other value is stored in its toString form.
            if (value instanceof Collection<?> values) {
                values.forEach(singleValue -> result.add(new Header(name, singleValue != null ? singleValue.toString() : null)));
            } else {
                result.add(new Header(name, value != null ? value.toString() : null));
            }
        });
        return result;
    }
}
