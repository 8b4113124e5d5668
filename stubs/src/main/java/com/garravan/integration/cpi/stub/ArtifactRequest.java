// Stand-in part of the Cloud Integration client library replacement: what the create/update requests of all design-time artifacts share.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;

public interface ArtifactRequest {

    String getId();

    String getName();

    String getDescription();

    String getPackageExternalId();

    String getPackageTechnicalName();

    default byte[] getBundledModel() {
        return null;
    }

    default String getComment() {
        return null;
    }

    default AdditionalAttributes getAdditionalAttrs() {
        return null;
    }
}
