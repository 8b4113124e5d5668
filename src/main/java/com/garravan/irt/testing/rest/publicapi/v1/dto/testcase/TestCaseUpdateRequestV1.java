package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import java.io.Serializable;

import lombok.Data;

/**
 * New title, message, partner and landscape link of a test case; a null landscape id removes the
 * link.
 */
@Data
public class TestCaseUpdateRequestV1 implements Serializable {

    private String id;
    private String title;
    private String message;
    private String partner;
    /**
     * Unlike the other fields, a null here carries meaning rather than marking the field absent.
     */
    private String landscapeId;
}
