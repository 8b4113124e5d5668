/*
 * A mutable pair of a string and an Integer that may be null, compared and hashed by both values.
 */
package com.garravan.irt.common.model.projection;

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
public class PairOfStringAndInteger {

    private String first;

    private Integer second;
}
