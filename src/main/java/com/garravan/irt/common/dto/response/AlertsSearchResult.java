/*
 * One page of alerts with page and total counts, held as Integer so they may be null.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

import lombok.Data;

@Data
public class AlertsSearchResult {

    private List<Alert> alerts;
    private Integer countOfPages;
    private Integer totalCountOfObjects;
}
