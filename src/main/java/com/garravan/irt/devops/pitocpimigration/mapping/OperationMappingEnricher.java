/*
 * enrich first handles the request mapping steps and then the response steps, changing each
 * MappingStep object in place. MESSAGE_MAPPING, XSL and JAVA steps look up a matching child object
 * of the tracked operation mapping and get their names from it. A step whose program has no
 * matching child is logged as an ERROR and keeps its previous names, and processing goes on. ABAP
 * steps are logged as manual work, or in B2B mode stop the whole run.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConverter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.List;
import java.util.Optional;

/**
 * Links every program of an operation mapping to the child object it comes from and to the file
 * that its conversion puts into the iFlow, so the iFlow steps can name the file.
 */
public class OperationMappingEnricher {

    private final OperationMappingEntity operationMappingEntity;
    private final MigrationLogData migrationLogData;
    private final TrackedObject operationMappingTrackedObject;
    /**
     * When true, an ABAP step throws instead of being logged, which ends the enrichment; steps
     * already handled keep the names set on them.
     */
    private final boolean b2bMode;

    public OperationMappingEnricher(
        OperationMappingEntity operationMappingEntity,
        MigrationLogData migrationLogData,
        TrackedObject operationMappingTrackedObject,
        boolean b2bMode
    ) {
        this.operationMappingEntity = operationMappingEntity;
        this.migrationLogData = migrationLogData;
        this.operationMappingTrackedObject = operationMappingTrackedObject;
        this.b2bMode = b2bMode;
    }

    /**
     * Request steps go first, so an ABAP failure in B2B mode leaves every response step untouched.
     */
    public void enrich() {
        enrich(operationMappingEntity.getRequestMappingSteps());
        enrich(operationMappingEntity.getResponseMappingSteps());
    }

    private void enrich(List<OperationMappingEntity.MappingStep> mappingSteps) {
        for (OperationMappingEntity.MappingStep mappingStep : mappingSteps) {
            // A switch statement with arrows needs no default: a type not listed leaves the step
            // unchanged, and a null type throws NullPointerException.
            switch (mappingStep.getType()) {
                // The file name is buildMappingName of the child's name plus ".mmap", the same
                // name MessageMappingConverter gives the mapping file when it is given that
                // child's name.
                case MESSAGE_MAPPING -> findChild(TrackedObjectType.MESSAGE_MAPPING, mappingStep.getName()).ifPresentOrElse(
                    child -> mappingStep.setResourceFileName(MessageMappingConverter.buildMappingName(child.getName()) + ".mmap"),
                    () -> logMissingProgram(mappingStep)
                );
                case XSL -> findChild(TrackedObjectType.ARCHIVE_PROGRAM, mappingStep.getName()).ifPresentOrElse(
                    child -> {
                        mappingStep.setArchiveProgramName(child.getName());
                        // XSL files are named by XslProgramConverter, so the step refers to the
                        // file name that converter builds.
                        mappingStep.setResourceFileName(XslProgramConverter.buildFileName(child.getName()));
                    },
                    () -> logMissingProgram(mappingStep)
                );
                case JAVA -> findChild(TrackedObjectType.ARCHIVE_PROGRAM, mappingStep.getName()).ifPresentOrElse(
                    child -> {
                        mappingStep.setArchiveProgramName(child.getName());
                        // Java programs are referenced as a Groovy file whose name is derived from
                        // the archive program name.
                        mappingStep.setResourceFileName(MigrationUtils.buildGroovyFileNameFromArchiveProgramName(child.getName()));
                    },
                    () -> logMissingProgram(mappingStep)
                );
                case ABAP -> {
                    // ABAP mappings run only on the PI ABAP stack; a B2B iFlow cannot do without them.
                    if (b2bMode) {
                        throw new ConversionException(String.format("ABAP mapping %s is not supported", mappingStep.getName()));
                    }
                    MigrationLogger.addMessage(
                        migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                        String.format("ABAP mapping %s can't be migrated; replace it in the iFlow", mappingStep.getName()),
                        operationMappingTrackedObject.getName()
                    );
                }
            }
        }
    }

    /**
     * Programs are matched by the first part of the child name, e.g. "MM_Order" for
     * "MM_Order|urn:ns|swc"; Java programs also by their class name.
     */
    private Optional<TrackedObject> findChild(TrackedObjectType objectType, String programName) {
        // Only children of the requested type count, and the first match in child order wins, so
        // duplicate names resolve to the earlier child; the class-name test runs for every
        // requested type, not only Java.
        return operationMappingTrackedObject.getChildObjects().stream()
            .filter(child -> child.getObjectType() == objectType)
            .filter(child -> programName.equals(MigrationUtils.getFirstPartOfString(child.getName()))
                || programName.equals(MigrationUtils.extractClassName(child.getName())))
            .findFirst();
    }

    private void logMissingProgram(OperationMappingEntity.MappingStep mappingStep) {
        // Logged as an ERROR against the operation mapping, naming the step type and program, e.g.
        // "XSL program X is not found among the objects used by the operation mapping".
        MigrationLogger.addMessage(
            migrationLogData, MigrationLogType.ERROR, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
            String.format("%s program %s is not found among the objects used by the operation mapping", mappingStep.getType(), mappingStep.getName()),
            operationMappingTrackedObject.getName()
        );
    }
}
