/*
 * Holds an activity id and an XSLT mapping name; Lombok adds accessors and both constructors.
 */
package com.garravan.irt.common.model;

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
public class XsltMappingCallActivity {

    private String id;

    private String xsltMappingName;
}
