// Stand-in for one deployment on a Cloud Integration runtime: what runtime/<location>/<artifact>.json of the tenant folder holds.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Deployment {

    private IntegrationContent content;

    // Sender addresses of the iFlow (e.g. /orders), taken from its .iflw at deploy time; a user may add more.
    private List<String> endpoints = new ArrayList<>();

    // The externalized parameters as they were when the artifact was deployed.
    private List<CpiExternalConfiguration> externalizedProperties = new ArrayList<>();
}
