package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A test suite: a set of test cases run together.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TestingTemplate extends AbstractEntity {

    private String organizationId;

    private String title;

    /**
     * Same value as title; JsonIgnore keeps this alias out of the JSON.
     */
    @JsonIgnore
    public String getEntityTitle() {
        return title;
    }
}
