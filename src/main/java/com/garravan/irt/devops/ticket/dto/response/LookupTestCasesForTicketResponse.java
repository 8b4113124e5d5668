package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TestCase;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Test cases of the ticket's objects: those already linked to the ticket and those found for its
 * objects that are not linked yet.
 */
@Getter
@AllArgsConstructor
public class LookupTestCasesForTicketResponse implements Serializable {

    /**
     * The two lists never share a test case, because ids that are already linked are removed from
     * the found ones. Either list is empty when there is nothing to show.
     */
    private final List<TestCase> linkedTestCases;
    private final List<TestCase> foundTestCases;
}
