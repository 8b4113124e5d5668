package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The last registered version of an object and the version just read from the system, with what
 * happened between them.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ObjectVersionsPair {

    /**
     * Only created and updated objects get iflow documentation; not-updated, deleted and undefined
     * ones do not. The set is immutable.
     */
    public static final Set<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Set.of(Type.OBJECT_IS_CREATED, Type.OBJECT_IS_UPDATED);

    /**
     * Stays "not updated" until a caller sets another type.
     */
    private Type type = Type.OBJECT_IS_NOT_UPDATED;

    private TrackedObject oldVersionObject;

    private TrackedObject newVersionObject;

    // Cloud Integration objects: the package that holds the artifact.
    private String externalPackageId;

    /**
     * Kept out of toString, as is the agreement metadata below.
     */
    @ToString.Exclude
    private ArtifactResources artifactResources;

    // Trading Partner Management agreements: the metadata read with the agreement.
    @ToString.Exclude
    private TpmObjectMetadata cloudAgreementMetadata;

    public enum Type {
        OBJECT_IS_CREATED,
        OBJECT_IS_UPDATED,
        OBJECT_IS_NOT_UPDATED,
        OBJECT_IS_DELETED,
        UNDEFINED
    }
}
