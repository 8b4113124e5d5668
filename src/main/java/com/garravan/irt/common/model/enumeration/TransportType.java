/*
 * Ways a transport can be carried out.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportType {

    WEB_SERVICE,
    FILE,
    CTS_ROOT,
    CTS_CHILD
}
