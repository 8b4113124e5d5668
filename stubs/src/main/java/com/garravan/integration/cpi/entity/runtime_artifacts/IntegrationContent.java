// Stands in for IntegrationContent of the maker's Cloud Integration client library: an artifact deployed on a runtime.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationContent {

    // Technical name of the deployed artifact.
    private String id;

    // Runtime artifact id of the deployment.
    private String externalId;

    private String name;

    private String version;

    private String type;

    private String status;

    private String component;

    private String deployedBy;

    private Date deployedOn;

    private String runtimeLocationId;

    private String errorInformation;

    private LogConfiguration logConfiguration;

    // Kept out of the stored JSON: it would write the object into itself.
    @JsonIgnore
    public IntegrationContent getSelf() {
        return this;
    }

    public static IntegrationContent searchByTechnicalName(Collection<IntegrationContent> integrationContents, String technicalName, String runtimeLocationId) {
        if (integrationContents == null) {
            return null;
        }
        return integrationContents.stream()
            .filter(content -> Objects.equals(content.getId(), technicalName))
            .filter(content -> runtimeLocationId == null || content.getRuntimeLocationId() == null || Objects.equals(content.getRuntimeLocationId(), runtimeLocationId))
            .findFirst()
            .orElse(null);
    }

    @Data
    @NoArgsConstructor
    public static class LogConfiguration {

        private String logLevel;

        private boolean traceEnabled;

        private boolean traceActive;
    }
}
