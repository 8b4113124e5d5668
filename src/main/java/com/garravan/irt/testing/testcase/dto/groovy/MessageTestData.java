package com.garravan.irt.testing.testcase.dto.groovy;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A message as a Groovy script sees it: headers, exchange properties and body.
 */
@Getter
@Setter
public class MessageTestData {

    /**
     * LinkedHashMap keeps insertion order. Both maps start empty, not null, unless a setter
     * replaces them.
     */
    private Map<String, String> headers = new LinkedHashMap<>();

    private Map<String, String> properties = new LinkedHashMap<>();

    private String body;
}
