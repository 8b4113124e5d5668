package com.garravan.irt.common.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class AbstractEntity implements Serializable {

    // Shared by the entities to (de)serialize their additionalData columns; older rows may hold
    // properties that the current classes no longer have.
    protected static final ObjectMapper jsonMapper = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    protected String id;

    protected AbstractEntity(String id) {
        this.id = id;
    }

    /**
     * Entities are the same when they are stored under the same id; entities not stored yet (no
     * id) are equal only to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The class check keeps entities of different types apart even when their ids match.
        return id != null && id.equals(((AbstractEntity) o).id);
    }

    @Override
    public int hashCode() {
        // Follows the id, so an entity put in a hash set before it gets an id is no longer found
        // there once the id is set.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints only class name and id, e.g. a subclass X with id 42 gives X(id=42).
        return getClass().getSimpleName() + "(id=" + id + ")";
    }
}
