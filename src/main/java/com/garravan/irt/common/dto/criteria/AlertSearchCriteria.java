/*
 * Search criteria for the alerts of one organization: alert, rule, consumer and correlation
 * filters, a date range, a flag for attachments and an AlertFilter; filled through setters or
 * copied with copyAlertSearchCriteria.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.AlertFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;
    private List<String> ruleIds;
    private String consumerId;
    private String correlationId;
    private Date startDate;
    private Date endDate;
    private boolean initAttachments;
    private AlertFilter alertFilter;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lists are copied, so the copy can be cut into parts without changing the original.
     */
    public static AlertSearchCriteria copyAlertSearchCriteria(AlertSearchCriteria source) {
        AlertSearchCriteria copy = new AlertSearchCriteria(source.getOrganizationId());
        // A null list stays null rather than becoming empty, so a filter that was unset stays
        // unset in the copy.
        copy.setAlertIds(source.getAlertIds() == null ? null : new ArrayList<>(source.getAlertIds()));
        copy.setRuleIds(source.getRuleIds() == null ? null : new ArrayList<>(source.getRuleIds()));
        copy.setConsumerId(source.getConsumerId());
        copy.setCorrelationId(source.getCorrelationId());
        // The dates and the AlertFilter are shared, not copied, so a change to one of those
        // objects shows in both criteria.
        copy.setStartDate(source.getStartDate());
        copy.setEndDate(source.getEndDate());
        copy.setInitAttachments(source.isInitAttachments());
        copy.setAlertFilter(source.getAlertFilter());
        return copy;
    }
}
