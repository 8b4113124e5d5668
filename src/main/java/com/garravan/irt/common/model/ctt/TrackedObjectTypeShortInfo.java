/*
 * Record of a tracked object type's name and title, plus its registry type as text.
 */
package com.garravan.irt.common.model.ctt;

public record TrackedObjectTypeShortInfo(String name, String title, String registryType) {
}
