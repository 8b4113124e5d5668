package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Paging, sorting and the organization of a list the UI shows page by page.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public abstract class AbstractEntityFilter {

    private String organizationId;

    private Integer countOfObjectsOnPage;

    private Integer countOfSkippedObjects;

    private List<SortEntity> sortEntities;

    protected AbstractEntityFilter(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Never returns null. A missing list is replaced by an empty one that stays on the filter, so
     * callers may add to the result.
     */
    public List<SortEntity> getSortEntities() {
        if (sortEntities == null) {
            sortEntities = new ArrayList<>();
        }
        return sortEntities;
    }

    /**
     * Sort column names are put into the SQL text as they are, so anything but the known names
     * is refused.
     */
    public void validateSortEntitiesColumnNames() {
        for (SortEntity sortEntity : getSortEntities()) {
            if (sortEntity.getColumnName() == null || !getSortableColumnNames().contains(sortEntity.getColumnName())) {
                throw new IllegalArgumentException(String.format("Sorting by column %s is not supported", sortEntity.getColumnName()));
            }
            // A missing direction is written back as ASC, so the entity itself reads ASC after
            // validation.
            if (sortEntity.getSortDirection() == null) {
                sortEntity.setSortDirection(SortEntity.SortDirection.ASC);
            }
        }
    }

    protected abstract Set<String> getSortableColumnNames();

    /**
     * Makes a text filter match anywhere in the value, unless the caller wrote its own pattern.
     */
    protected static String wrapForLike(String value) {
        // A value already holding % counts as the caller's own pattern and is kept untrimmed. " ab
        // " becomes "%ab%", and a second call changes nothing.
        if (StringUtils.isBlank(value) || value.contains("%")) {
            return value;
        }
        return "%" + value.trim() + "%";
    }
}
