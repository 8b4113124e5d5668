package com.garravan.irt.common.dto.edgeintegrationcell;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An Edge Integration Cell runtime of a tenant, as the UI offers it. Filled by ModelMapper from
 * the tenant's runtime location, so the field names follow it.
 */
@Data
@NoArgsConstructor
public class RuntimeLocationInfo {

    private String id;

    private String name;

    /**
     * state is a plain String, so any value mapped in is kept without checking.
     */
    private String state;
}
