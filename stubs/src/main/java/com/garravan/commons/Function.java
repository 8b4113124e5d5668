// Stands in for Function of the maker's com.garravan.commons library (a one-argument function).
package com.garravan.commons;

@FunctionalInterface
public interface Function<T, R> {

    R apply(T value);
}
