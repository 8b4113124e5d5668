// Stands in for StringParameterUpdateRequest, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.partner_directory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StringParameterUpdateRequest {

    private String value;
}
