// Stands in for OrphanedInterchangeRequest of the maker's Trading Partner Management client library (the search criteria for orphaned interchanges).
package com.garravan.integration.tpm.entity;

import java.util.Date;

import lombok.Data;

@Data
public class OrphanedInterchangeRequest {

    private Date leftBoundDate;

    private Date rightBoundDate;

    public OrphanedInterchangeRequest(Date leftBoundDate) {
        this.leftBoundDate = leftBoundDate;
    }
}
