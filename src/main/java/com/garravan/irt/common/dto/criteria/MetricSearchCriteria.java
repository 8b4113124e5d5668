/*
 * Holds the filters for finding metrics of one organization: an agent id, a metric spec id and a
 * from and to date, each null until its setter is called.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MetricSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private String metricSpecId;
    private Date fromDate;
    private Date toDate;

    public MetricSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
