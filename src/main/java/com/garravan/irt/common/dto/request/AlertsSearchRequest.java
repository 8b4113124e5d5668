/*
 * Date range and alert list filter of one alerts search.
 */
package com.garravan.irt.common.dto.request;

import java.util.Date;

import lombok.Data;

@Data
public class AlertsSearchRequest {

    private Date startDate;

    private Date endDate;

    private AlertFilterRequest alertFilterRequest;
}
