/*
 * A ticket id with the test case ids to add to it and those to remove from it.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class LinkTicketWithTestCasesRequest {

    private String ticketId;
    private List<String> selectedTestCaseIdsForAdding;
    private List<String> selectedTestCaseIdsForRemoving;
}
