package com.garravan.irt.changetracking.dto;

import lombok.Data;

@Data
public class SyncObjectsRelatedToTicketRequest {

    private String ticketId;
    private boolean synchronizeTrackedObjectsForcibly;
    private boolean rebuildLinksForcefully;
    private boolean checkMetadataOfAllExistentObjects;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;
    private boolean skipSynchronizationOfProTransport;
    private boolean skipSynchronizationOfDataTypes;
    // A PI synchronization takes the used SAP repository objects unless the request says no.
    private boolean synchronizeUsedSapRepositoryObjects = true;
    private boolean synchronizeAllDependentSapObjectsRecursively;
    private boolean synchronizeOnlyIntegrationDirectoryObjects;
}
