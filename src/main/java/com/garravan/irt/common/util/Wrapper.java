package com.garravan.irt.common.util;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable holder, used to hand a value out of a lambda or a callee.
 */
@Getter
@Setter
@NoArgsConstructor
public class Wrapper<T> {

    /**
     * Null until set. A lambda can assign it through the setter, where a captured local would have
     * to be effectively final.
     */
    private T item;
}
