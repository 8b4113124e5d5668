package com.garravan.irt.devops.pitocpimigration.model.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A PI function library used by a message mapping and how it is taken over into Cloud
 * Integration.
 */
@Getter
@Setter
public class PiFunctionLibrary implements Serializable {

    private final Mode mode;

    private final ESRObject esrObject;

    private final byte[] payload;

    private CpiFunctionLibraryEntity cpiFunctionLibraryEntity;

    private final List<PiFunction> piFunctions = new ArrayList<>();

    public PiFunctionLibrary(Mode mode, ESRObject esrObject, byte[] payload) {
        this.mode = mode;
        this.esrObject = esrObject;
        this.payload = payload;
    }

    public enum Mode {
        GARRAVAN_GROOVY_SCRIPT,
        CPI_FUNCTIONS_LIBRARY,
        MAP_FUNCTIONS_INDIVIDUALLY
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class PiFunction implements Serializable {

        private String key;

        private CpiFunctionLibraryEntity cpiFunctionLibraryEntity;
    }
}
