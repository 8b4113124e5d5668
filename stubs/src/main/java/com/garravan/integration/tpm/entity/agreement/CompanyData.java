// Stands in for CompanyData of the maker's Trading Partner Management client library (the company's side of an agreement).
package com.garravan.integration.tpm.entity.agreement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CompanyData {

    private String id;

    private String role;

    private IdWrapper systemInstance;

    private IdWrapper typeSystem;

    private String typeSystemVersion;

    private IdWrapper idAsSender;

    private IdWrapper idAsReceiver;

    private IdWrapper contactPerson;

    // SUBSIDIARY when the agreement is made for a subsidiary.
    private String selectedProfileType;

    private String parentId;
}
