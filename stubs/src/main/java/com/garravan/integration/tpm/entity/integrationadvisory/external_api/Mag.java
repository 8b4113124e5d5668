// Stands in for Mag of the maker's Trading Partner Management client library (a MAG with all its versions).
package com.garravan.integration.tpm.entity.integrationadvisory.external_api;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;

@Data
@NoArgsConstructor
public class Mag {

    private String id;

    private String name;

    // The versions as the external API gives them (ObjectGUID, ImportCorrelationObjectId, SourceMig, TargetMig, PTS, ...).
    private JSONArray magVersions;
}
