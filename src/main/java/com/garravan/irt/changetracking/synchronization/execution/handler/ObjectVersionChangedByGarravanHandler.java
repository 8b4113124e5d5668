/*
 * Stores records of changes made through the tool and, during synchronization, replaces the user a
 * tracked object reports with the recorded one. Every lookup goes through one private search that
 * loads the records for the object's organization, agent, type, name and change kind. It keeps
 * only the records whose time equals the object's time to the millisecond. New versions update the
 * change user, while deployments and undeployments update the deployer and undeployer in the
 * additional data.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * A change made through this tool reaches the tenant under the tool's technical user. The tool
 * records who made it, and synchronization puts that user back on the synchronized version when
 * the tenant's change time matches the recorded one.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ObjectVersionChangedByGarravanHandler {

    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    public void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        // Records are written with the batch flag fixed to false, unlike the lookups, which take
        // the flag from their caller.
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, false);
    }

    public void checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        findChange(trackedObject, organizationId, ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION, trackedObject.getLastChangeDate(), batchMode)
            .ifPresent(change -> {
                log.debug("{} {} was changed by {} through the tool", trackedObject.getObjectType(), trackedObject.getName(), change.getChangedBy());
                // The user the tenant reported is saved before the next line overwrites it, so
                // both values remain available.
                trackedObject.getDeserializedAdditionalData().setChangedByFromApi(trackedObject.getChangeBy());
                trackedObject.setChangeBy(change.getChangedBy());
                // Writes the changed additional data back into its serialized form; without this
                // step only the deserialized copy would hold the saved user.
                trackedObject.serializeAdditionalData();
            });
    }

    public void checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool(TrackedObject trackedObject, boolean batchMode) {
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        // Deployment and undeployment are looked up separately, each by its own date; a kind whose
        // date or record is missing is left unchanged.
        findChange(trackedObject, trackedObject.getOrganizationId(), ObjectVersionChangedByGarravan.ChangeType.DEPLOYED, additionalData.getDeployedOn(), batchMode)
            .ifPresent(change -> additionalData.setDeployedBy(change.getChangedBy()));
        findChange(trackedObject, trackedObject.getOrganizationId(), ObjectVersionChangedByGarravan.ChangeType.UNDEPLOYED, additionalData.getUndeployedOn(), batchMode)
            .ifPresent(change -> additionalData.setUndeployedBy(change.getChangedBy()));
        // Serialization happens even when no record matched.
        trackedObject.serializeAdditionalData();
    }

    private Optional<ObjectVersionChangedByGarravan> findChange(
        TrackedObject trackedObject,
        String organizationId,
        ObjectVersionChangedByGarravan.ChangeType changeType,
        Date changeDate,
        boolean batchMode
    ) {
        // Without a date there is nothing to match against, so the database is not queried.
        if (changeDate == null) {
            return Optional.empty();
        }
        List<ObjectVersionChangedByGarravan> changes = objectVersionChangedByGarravanDao.findChanges(
            organizationId, trackedObject.getAgentId(), trackedObject.getObjectType(), trackedObject.getName(), changeType, batchMode
        );
        // Matching uses exact getTime equality, so a record one millisecond off does not match;
        // since every remaining record has that same time, max only picks one of them when several
        // match.
        return changes.stream()
            .filter(change -> change.getChangeDate() != null && change.getChangeDate().getTime() == changeDate.getTime())
            .max(Comparator.comparing(ObjectVersionChangedByGarravan::getChangeDate));
    }
}
