/*
 * Record pairing a registry type's name with its display title.
 */
package com.garravan.irt.common.model.ctt;

public record RegistryTypeShortInfo(String name, String title) {
}
