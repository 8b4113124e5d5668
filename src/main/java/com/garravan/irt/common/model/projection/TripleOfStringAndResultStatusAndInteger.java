/*
 * A mutable triple of a string, a TestRunStatus and an Integer, with equality and hash code
 * computed from all three values.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TripleOfStringAndResultStatusAndInteger {

    private String first;

    private TestRunStatus second;

    private Integer third;
}
