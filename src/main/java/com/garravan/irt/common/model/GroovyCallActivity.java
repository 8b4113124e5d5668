package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A Groovy script step of an iFlow: the call activity id and the script and method it runs.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyCallActivity {

    /**
     * The call activity's id within the iFlow, not an entity id.
     */
    private String id;

    private String scriptName;

    private String methodName;
}
