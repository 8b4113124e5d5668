package com.garravan.irt.common.dto.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One ORDER BY item of a paged list. The column name goes into the SQL text, so filters accept
 * only the names they know (see validateSortEntitiesColumnNames).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SortEntity {

    private String columnName;

    /**
     * May be null. validateSortEntitiesColumnNames then sets it to ASC.
     */
    private SortDirection sortDirection;

    public enum SortDirection {
        ASC,
        DESC
    }
}
