/*
 * Runs the single check done before an iflow configuration rollback. It sets the context's item
 * id, then builds a message for the first condition that fails. On failure it marks the context
 * skipped, persists the message on the target item, adds the context to the process results and
 * writes the message to progress.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import org.springframework.stereotype.Service;

/**
 * Checks an object before its rollback.
 */
@Service
public class CpiObjectRollbackExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    public CpiObjectRollbackExecutionValidator(TransportDao transportDao) {
        super(transportDao);
    }

    /**
     * The configuration of an iflow can be restored only while the iflow and its package are on
     * the target and the iflow was not changed after the import.
     */
    public boolean validateIfItIsPossibleToRollbackIFlowConfiguration(
        TransportItem targetTransportItem,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfIFlow,
        TransportProcess transportProcess,
        ObjectTransportContext objectTransportContext
    ) {
        // The item id is set first, so the context carries it whether the check passes or fails.
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        String errorMessage = null;
        // The missing package is checked first; when both conditions fail, only the package
        // message is reported.
        if (integrationPackage == null) {
            errorMessage = String.format("Package of IFlow %s wasn't found on the target system", currentStateOfIFlow.getName());
        } else if (currentStateOfIFlow.getNextVersionId() != null) {
            errorMessage = String.format("IFlow %s was changed on the target system after the import", currentStateOfIFlow.getName());
        }
        if (errorMessage == null) {
            return true;
        }
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(errorMessage);
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);
        // The context is added to the results only if it is not already there, so a repeated call
        // does not add it twice.
        transportProcess.addResultItemIfAbsent(objectTransportContext);
        transportProcess.logProgress(errorMessage);
        return false;
    }
}
