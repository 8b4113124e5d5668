/*
 * extractTransactionIdFromSource returns everything after the first '|': "a|b|c" gives "b|c" and
 * "a|" gives "". Input without '|', or null, throws IllegalStateException.
 */
package com.garravan.irt.util;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TpmUtilsTest {

    @Test
    void extractsEverythingAfterTheFirstSeparator() {
        assertThat(TpmUtils.extractTransactionIdFromSource("a|b|c")).isEqualTo("b|c");
        assertThat(TpmUtils.extractTransactionIdFromSource("a|")).isEmpty();
        assertThatThrownBy(() -> TpmUtils.extractTransactionIdFromSource("abc")).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> TpmUtils.extractTransactionIdFromSource(null)).isInstanceOf(IllegalStateException.class);
    }
}
