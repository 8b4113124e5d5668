package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns the Java body of a PI user-defined function into a Groovy method of the same name; the
 * body is kept, as Groovy runs most Java statements unchanged. Arguments are Strings, as in PI.
 */
public class FunctionBuilder {

    public FunctionData build(String id, String name, List<String> arguments, String implementation) {
        // Every argument is typed String, e.g. ["a", "b"] gives "String a, String b"; no arguments
        // give "def name()".
        String signature = arguments.stream().map(argument -> "String " + argument).collect(Collectors.joining(", "));
        // The body is stripped of surrounding whitespace and placed between lines of its own; %n
        // is the platform line separator.
        String groovyCode = String.format("def %s(%s) {%n%s%n}%n", name, signature, implementation.strip());
        return new FunctionData(id, name, arguments, implementation, groovyCode);
    }
}
