/*
 * Holds the paging filter for messages of one organization, by one test case id, a list of them or
 * a message id. Only ORDER_NUMBER, CREATION_DATE and MESSAGE_ID pass the inherited sort check, and
 * nothing here wraps messageId for LIKE.
 */
package com.garravan.irt.common.dto.filter;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MessageFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("ORDER_NUMBER", "CREATION_DATE", "MESSAGE_ID");

    private String testCaseId;
    private List<String> testCaseIds;
    private String messageId;

    public MessageFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}
