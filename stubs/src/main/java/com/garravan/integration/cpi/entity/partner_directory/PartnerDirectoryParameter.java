// Stands in for PartnerDirectoryParameter, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PartnerDirectoryParameter {

    private String id;

    private String pid;

    private String value;

    private String contentType;

    private Date createdTime;

    private Date modificationDate;
}
