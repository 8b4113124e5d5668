/*
 * Stores, for one agent, sets of names grouped by TrackedObjectType, and answers whether a name is
 * present.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Names of the security content (credentials, key pairs, certificates, ...) that exist on one
 * system, by type.
 */
@Getter
@ToString
@NoArgsConstructor
public class SecurityContentReferenceStorage implements Serializable {

    private String agentId;

    private final Map<TrackedObjectType, Set<String>> typeToNames = new HashMap<>();

    public SecurityContentReferenceStorage(String agentId) {
        this.agentId = agentId;
    }

    public void add(TrackedObjectType type, String name) {
        // The set for a type is made on the first add, and a repeated name is stored once.
        typeToNames.computeIfAbsent(type, key -> new HashSet<>()).add(name);
    }

    /**
     * A null type searches the names of every type. A type with no names yields false instead of
     * failing.
     */
    public boolean contains(TrackedObjectType type, String name) {
        if (type == null) {
            return typeToNames.values().stream().anyMatch(names -> names.contains(name));
        }
        return typeToNames.getOrDefault(type, Set.of()).contains(name);
    }
}
