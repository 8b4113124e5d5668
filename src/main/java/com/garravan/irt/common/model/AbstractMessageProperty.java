/*
 * Base of the name and value pairs carried with a message; DynamicProperty adds a namespace to it.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public abstract class AbstractMessageProperty implements Serializable {

    private String name;

    private String value;
}
