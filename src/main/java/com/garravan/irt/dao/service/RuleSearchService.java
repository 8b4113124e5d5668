/*
 * Loads the external integrations of a rule by rule id and sets them on the rule.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.supporttool.ExternalIntegration;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class RuleSearchService {

    private final ExternalIntegrationDao externalIntegrationDao;

    /**
     * Loads the external integrations of the rule; with onlyEnabled the disabled ones are left
     * out.
     */
    public void initExternalIntegrations(Rule rule, boolean onlyEnabled, boolean batchMode) {
        // One query by rule id, using the rule's own id.
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.selectByRuleId(rule.getId(), batchMode)
            .stream()
            .filter(externalIntegration -> !onlyEnabled || externalIntegration.isEnabled())
            .toList();
        // The list on the rule is replaced, with an empty list when nothing is left.
        rule.setExternalIntegrations(externalIntegrations);
    }
}
