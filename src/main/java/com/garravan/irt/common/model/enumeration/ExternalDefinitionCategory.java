package com.garravan.irt.common.model.enumeration;

/**
 * The categories of PI external definitions.
 */
public enum ExternalDefinitionCategory {

    /**
     * Format of the definition document: WSDL, XML Schema or DTD.
     */
    WSDL,
    XSD,
    DTD
}
