// Stands in for Partner, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Partner {

    private String pid;

    private Date createdTime;

    private Date lastModifiedTime;
}
