/*
 * Link row pairing a test integration object id with a test case id; two links are equal, with
 * equal hash codes, when both ids match.
 */
package com.garravan.irt.common.model;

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
public class TestObjectToTestCaseLink {

    private String testIntegrationObjectId;

    private String testCaseId;
}
