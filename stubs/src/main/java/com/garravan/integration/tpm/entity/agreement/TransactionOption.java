// Stands in for TransactionOption of the maker's Trading Partner Management client library (which template B2B scenarios an agreement takes over).
package com.garravan.integration.tpm.entity.agreement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TransactionOption {

    // Copy: the agreement gets copies of the listed B2B scenarios of its template.
    private String option;

    private List<String> transactionIds = new ArrayList<>();
}
