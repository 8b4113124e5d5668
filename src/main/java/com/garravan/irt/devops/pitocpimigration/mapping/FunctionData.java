package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A user-defined function of a PI function library and its Groovy form.
 */
@Getter
@ToString(exclude = {"implementation", "groovyCode"})
@AllArgsConstructor
public class FunctionData {

    private final String id;

    private final String name;

    private final List<String> arguments;

    // The Java body as passed in; groovyCode holds it stripped and wrapped in a def.
    private final String implementation;

    private final String groovyCode;
}
