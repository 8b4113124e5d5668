/*
 * Immutable pair of bounds with value equality and a matching hashCode, so equal intervals work as
 * map keys or collapse in sets.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A statistics interval [dateRangeFrom, dateRangeTo), in UTC.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class MplInterval {

    private final LocalDateTime dateRangeFrom;

    private final LocalDateTime dateRangeTo;
}
