package com.garravan.irt.testing.testcase.dto.groovy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One test of a Groovy script: the message before the script step and the message expected after
 * it.
 */
@Getter
@AllArgsConstructor
public class GroovyTestData {

    /**
     * Both parts are final and set once through the constructor.
     */
    private final MessageTestData input;

    private final MessageTestData expectedOutput;
}
