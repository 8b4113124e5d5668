/*
 * Lists the two supported protocols, http and https, with lowercase constant names.
 */
package com.garravan.irt.common.model.enumeration;

public enum Protocol {

    http,
    https
}
