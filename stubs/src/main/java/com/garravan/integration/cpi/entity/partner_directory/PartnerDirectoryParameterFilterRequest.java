// Stands in for PartnerDirectoryParameterFilterRequest of the maker's Cloud Integration client library: which parameters to read.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartnerDirectoryParameterFilterRequest {

    // Empty or null with no pid: all parameters.
    private List<PartnerDirectoryParameterKey> keys;

    private String pid;

    public PartnerDirectoryParameterFilterRequest(List<PartnerDirectoryParameterKey> keys) {
        this.keys = keys;
    }

    public PartnerDirectoryParameterFilterRequest(String pid) {
        this.pid = pid;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PartnerDirectoryParameterKey {

        private String pid;

        private String id;
    }
}
