// Stands in for AggregatedTpmObject of the maker's Trading Partner Management client library (a business entity with all its parts).
package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AggregatedTpmObject {

    private TpmObjectDetails tpmObjectDetails;

    private List<System> systems = new ArrayList<>();

    private List<Identifier> identifiers = new ArrayList<>();

    private List<Parameter> parameters = new ArrayList<>();

    private Map<String, List<Channel>> systemIdToChannels = new LinkedHashMap<>();

    private ProfileConfiguration profileConfiguration;

    // The latest change of the entity or any of its parts.
    public AdministrativeData resolveLatestAdministrativeData() {
        List<AdministrativeData> candidates = new ArrayList<>();
        candidates.add(tpmObjectDetails == null ? null : tpmObjectDetails.getAdministrativeData());
        systems.forEach(part -> candidates.add(part.getAdministrativeData()));
        identifiers.forEach(part -> candidates.add(part.getAdministrativeData()));
        parameters.forEach(part -> candidates.add(part.getAdministrativeData()));
        systemIdToChannels.values().forEach(channels -> channels.forEach(part -> candidates.add(part.getAdministrativeData())));
        candidates.add(profileConfiguration == null ? null : profileConfiguration.getAdministrativeData());
        return AdministrativeData.latest(candidates);
    }
}
