/*
 * One finding of an integration object check: which validation produced it, how severe it is, and
 * a readable message, with no-args and all-args constructors.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationObjectValidationResult implements Serializable {

    private ValidationType validationType;

    private Severity severity;

    private String message;
}
