// Stands in for AlternativePartner, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AlternativePartner {

    private String agency;

    private String scheme;

    private String id;

    private String pid;

    private Date createdTime;

    private Date lastModifiedTime;
}
