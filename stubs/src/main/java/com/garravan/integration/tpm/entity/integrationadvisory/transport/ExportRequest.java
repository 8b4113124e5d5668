// Stands in for ExportRequest of the maker's Trading Partner Management client library (the versions to export into an integration advisory archive).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ExportRequest {

    private List<Map<String, Object>> migs = new ArrayList<>();

    private List<Map<String, Object>> mags = new ArrayList<>();

    private List<Map<String, Object>> msgs = new ArrayList<>();

    private List<Map<String, Object>> ptss = new ArrayList<>();

    private List<Dependency> dependencies = new ArrayList<>();
}
