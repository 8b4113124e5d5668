/*
 * Declares reads of Trading Partner Management data for an agent: the metadata of all objects of
 * one tracked object type, the metadata or aggregated form of one tracked object, and the B2B
 * scenarios linked to an agreement's metadata.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

/**
 * Reads Trading Partner Management objects of an agent's tenant.
 */
public interface CloudTpmRetrieverFacade {

    List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Agent agent);

    AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent);

    TpmObjectMetadata retrieveTpmObjectPerType(TrackedObject trackedObject, Agent agent);

    List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(TpmObjectMetadata agreementMetadata, Agent agent);
}
