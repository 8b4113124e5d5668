/*
 * Adapter kinds, each with a display title read through the Lombok-generated getTitle; ANY is
 * listed among the concrete adapters.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

@Getter
public enum AdapterType {

    ANY("Any"),
    SOAP("SOAP"),
    HTTP("HTTP"),
    IDOC("IDoc"),
    RFC("RFC"),
    FILE("File"),
    SFTP("SFTP"),
    JDBC("JDBC"),
    JMS("JMS"),
    MAIL("Mail"),
    REST("REST"),
    ODATA("OData"),
    AS2("AS2");

    private final String title;

    AdapterType(String title) {
        this.title = title;
    }
}
