// Stands in for AbstractInterchange of the maker's Trading Partner Management client library (a processed or orphaned B2B interchange).
package com.garravan.integration.tpm.entity;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public abstract class AbstractInterchange {

    private String id;

    // Id of the message processing log of the interchange.
    private String monitoringId;

    private Date startedAt;
}
