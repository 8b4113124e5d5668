package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a PI resource of an operation mapping (function library, archive program, ...) is taken
 * over into Cloud Integration during migration.
 */
@Data
public class CpiResource implements Serializable {

    private Key key;

    private Mode mode;

    private TrackedObjectShortInfo sourcePiObject;

    private CpiScriptResource cpiScriptResource;

    private CpiFunctionLibraryResource cpiFuncLibResource;

    public enum Mode {
        CREATE_AS_LOCAL_OBJECT,
        OVERWRITE_SHARED_ARTIFACT,
        USE_CUSTOM_SCRIPT,
        USE_MIGRATED_FUNCTION_LIBRARY,
        MAP_FUNCTIONS_INDIVIDUALLY
    }

    /**
     * A resource is identified by its name and object type.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {

        private String name;

        private TrackedObjectType objectType;
    }

    @Data
    public static class CpiFunctionLibraryResource implements Serializable {

        private String cpiFunctionLibraryGroupId;

        /**
         * Starts empty rather than null. Each PI function id maps to the group id of the CPI
         * function library used for it.
         */
        private Map<String, String> piFunctionIdToCpiFunctionLibraryGroupId = new HashMap<>();
    }
}
