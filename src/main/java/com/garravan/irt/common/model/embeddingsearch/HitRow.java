/*
 * Carries one search result: a group id, its description and a distance value; Lombok generates
 * getters, setters, both constructors and toString.
 */
package com.garravan.irt.common.model.embeddingsearch;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class HitRow {

    private String groupId;
    private String description;
    private Double distance;
}
