/*
 * Lists the resource kinds that conversion results report through getType.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public enum ResourceType {
    MESSAGE_MAPPING,
    XSL_PROGRAM,
    JAVA_PROGRAM,
    IMPORTED_ARCHIVE
}
