// Stands in for AlternativePartnerFilterRequest of the maker's Cloud Integration client library: which alternative partners to read.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlternativePartnerFilterRequest {

    // Empty or null: all alternative partners.
    private List<AlternativePartnerKey> keys;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlternativePartnerKey {

        private String agency;

        private String scheme;

        private String id;
    }
}
