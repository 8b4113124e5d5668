/*
 * One validation failure of a transport configuration, tied to the name of the parameter it
 * concerns and carrying a message.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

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
public class TransportConfigurationValidationError implements Serializable {

    private String parameterName;

    private String errorMessage;
}
