// Stands in for ErrorDetails of the maker's Trading Partner Management client library (the last error of an interchange).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ErrorDetails {

    private String errorInformation;
}
