package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The CPI resources of one conversion: what the user chose for each resource (request) and the
 * shared artifacts that exist on the target agent. Every resource that a conversion touches is
 * recorded, so the preview lists it and the user can choose its mode.
 */
public class SharedArtifactRegistry {

    private final Map<CpiResource.Key, CpiResource> requestedCpiResources = new LinkedHashMap<>();
    private final Map<CpiResource.Key, CpiResource> processedCpiResources = new LinkedHashMap<>();
    private final Map<CpiResource.Key, TrackedObject> sharedArtifacts;
    private final Function<TrackedObject, byte[]> sharedArtifactPayloadLoader;
    private final MigrationLogData migrationLogData;

    SharedArtifactRegistry(
        List<CpiResource> cpiResources,
        Map<CpiResource.Key, TrackedObject> sharedArtifacts,
        Function<TrackedObject, byte[]> sharedArtifactPayloadLoader,
        MigrationLogData migrationLogData
    ) {
        if (cpiResources != null) {
            cpiResources.forEach(cpiResource -> requestedCpiResources.put(cpiResource.getKey(), cpiResource));
        }
        this.sharedArtifacts = sharedArtifacts;
        this.sharedArtifactPayloadLoader = sharedArtifactPayloadLoader;
        this.migrationLogData = migrationLogData;
    }

    public synchronized List<CpiResource> getProcessedCpiResources() {
        return new ArrayList<>(processedCpiResources.values());
    }

    public CpiResource getCpiScriptResource(String scriptName) {
        return process(new CpiResource.Key(scriptName, TrackedObjectType.SCRIPT));
    }

    /**
     * Function library scripts can be replaced by CPI function libraries, so their resource always
     * carries a function library part for the user to fill.
     */
    public CpiResource getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(String scriptName, String functionLibraryName) {
        CpiResource cpiResource = process(new CpiResource.Key(scriptName, TrackedObjectType.SCRIPT));
        if (cpiResource.getCpiFuncLibResource() == null) {
            cpiResource.setCpiFuncLibResource(new CpiResource.CpiFunctionLibraryResource());
        }
        if (cpiResource.getMode() == null) {
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.INFO, MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                String.format("Function library %s is converted to the script %s", functionLibraryName, scriptName), functionLibraryName
            );
        }
        return cpiResource;
    }

    /**
     * Returns the content of the shared artifact with this name on the target agent, which the
     * iFlow then uses instead of a converted resource. Null when there is none or the user chose
     * to create the resource locally or to overwrite the shared artifact.
     */
    public byte[] matchWithSharedArtifact(String resourceName, TrackedObjectType resourceType) {
        CpiResource.Key key = new CpiResource.Key(resourceName, resourceType);
        CpiResource cpiResource = process(key);
        TrackedObject sharedArtifact = sharedArtifacts.get(key);
        if (sharedArtifact == null
            || CpiResource.Mode.CREATE_AS_LOCAL_OBJECT.equals(cpiResource.getMode())
            || CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode())) {
            return null;
        }
        MigrationLogger.addMessage(
            migrationLogData, MigrationLogType.INFO, MigrationLogStage.SHARED_ARTIFACTS_HANDLING,
            String.format("Shared artifact %s is used", sharedArtifact.getName()), resourceName
        );
        return sharedArtifactPayloadLoader.apply(sharedArtifact);
    }

    private synchronized CpiResource process(CpiResource.Key key) {
        return processedCpiResources.computeIfAbsent(key, k -> {
            CpiResource cpiResource = requestedCpiResources.get(k);
            if (cpiResource == null) {
                cpiResource = new CpiResource();
                cpiResource.setKey(k);
            }
            return cpiResource;
        });
    }
}
