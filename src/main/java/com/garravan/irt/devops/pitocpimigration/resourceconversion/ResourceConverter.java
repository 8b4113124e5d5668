/*
 * Turns one PI resource into files for the iFlow bundle.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public interface ResourceConverter {

    ResourceConversionResult convert();
}
