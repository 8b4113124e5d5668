/*
 * Lists the supported Pro system versions; PRO_7_1 is its single constant.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProSystemVersion {

    PRO_7_1
}
