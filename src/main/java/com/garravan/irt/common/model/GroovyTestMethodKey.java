/*
 * Immutable key of a Groovy test method; keys with equal script and method names are equal.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class GroovyTestMethodKey {

    private final String scriptName;

    private final String methodName;
}
