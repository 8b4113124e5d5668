// Stands in for Mig of the maker's Trading Partner Management client library (a MIG with all its versions).
package com.garravan.integration.tpm.entity.integrationadvisory.external_api;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;

@Data
@NoArgsConstructor
public class Mig {

    private String id;

    private String name;

    // The versions as the external API gives them (ObjectGUID, ImportCorrelationObjectId, MessageTemplate, ...).
    private JSONArray migVersions;
}
