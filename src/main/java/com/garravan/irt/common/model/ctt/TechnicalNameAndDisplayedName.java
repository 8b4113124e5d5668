/*
 * Immutable holder pairing a technical name with its displayed name, built through the generated
 * all-arguments constructor.
 */
package com.garravan.irt.common.model.ctt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class TechnicalNameAndDisplayedName {

    private final String technicalName;

    private final String displayedName;
}
