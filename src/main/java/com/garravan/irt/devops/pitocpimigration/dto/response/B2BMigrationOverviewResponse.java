/*
 * Mutable overview result holding rows and two counts that are set separately from the list.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;


import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class B2BMigrationOverviewResponse {

    /**
     * Starts empty, so it is never null unless a setter passes null.
     */
    private List<B2BMigrationOverviewItem> b2bMigrationOverviewItems = new ArrayList<>();

    private int migratedOperationMappingsCount;

    private int notMigratedOperationMappingsCount;

}
