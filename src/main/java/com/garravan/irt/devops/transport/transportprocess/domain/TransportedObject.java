package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An object that a transport created, changed or deleted on the target system; the post
 * synchronization reads exactly these objects.
 */
@Getter
@ToString
@AllArgsConstructor
public abstract class TransportedObject implements Serializable {

    /**
     * TransportedObject is Serializable, so every field a subclass adds must be serializable too.
     */
    private final TrackedObjectType objectType;
}
