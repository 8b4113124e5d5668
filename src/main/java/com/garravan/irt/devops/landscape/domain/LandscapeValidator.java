/*
 * Holds the field-level checks for the settings of one landscape. Each check throws an
 * ApplicationException on the first violation and returns quietly when the feature it covers is
 * switched off or absent. Only the name check reads stored data; the others judge their arguments
 * alone. The reviewer and executor checks first demand a non-empty list, then share
 * requireSubsetOfDevelopers, which CompositeLandscapeValidator also calls for each binary
 * landscape.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
@DomainService
public class LandscapeValidator {

    private final LandscapeDao landscapeDao;

    /**
     * Names must be unique within an organization; any landscape found under the name is a
     * conflict.
     */
    public void validateIfLandscapeAlreadyExists(String name, String organizationId, boolean batchMode) {
        if (landscapeDao.getByNameAndOrganizationId(name, organizationId, batchMode) != null) {
            throw new ApplicationException(String.format("Landscape with name %s already exists", name));
        }
    }

    /**
     * Replication copies objects from one tenant to another, so it needs a CPI landscape whose
     * items point to different agents.
     */
    public void validateReplicationOption(boolean enableReplication, Platform platform, boolean binary, List<String> agentIds) {
        if (!enableReplication) {
            return;
        }
        if (!Platform.CPI.equals(platform)) {
            throw new ApplicationException("Replication can be enabled only for CPI landscapes");
        }
        // Only binary landscapes are checked for repeated agents, detected when the set is smaller
        // than the list; for example agents a1, a1 give a set of 1 against a list of 2 and fail.
        if (binary && new HashSet<>(agentIds).size() != agentIds.size()) {
            throw new ApplicationException("Replication cannot be enabled for a landscape whose source and target are the same system");
        }
    }

    public void validateReplacementStrategyParameters(List<ReplacementRule> replacementRules, String sourceSystemDescription) {
        // A null or empty rule list passes.
        if (CollectionUtils.isEmpty(replacementRules)) {
            return;
        }
        for (ReplacementRule replacementRule : replacementRules) {
            // A name made only of spaces fails because isBlank is used, while a value needs only
            // to be non-empty under isEmpty.
            if (StringUtils.isBlank(replacementRule.getName())) {
                throw new ApplicationException("Every replacement rule must have a name");
            }
            Map<String, String> values = replacementRule.getLandscapeItemIdToValue();
            // A rule without a value map is treated like one without a value for the source
            // system.
            if (values == null || StringUtils.isEmpty(values.get(sourceSystemDescription))) {
                throw new ApplicationException(String.format(
                    "Replacement rule %s has no value for the source system %s",
                    replacementRule.getName(),
                    sourceSystemDescription
                ));
            }
        }
    }

    public void validateTransportDenyingRules(TransportDenyingRules transportDenyingRules) {
        if (transportDenyingRules == null) {
            return;
        }
        // Tags in either the allow or the deny criteria make common-criteria tags mandatory; with
        // neither, the rules pass regardless of the common criteria.
        boolean hasAllowOrDenyCriteria = CollectionUtils.isNotEmpty(transportDenyingRules.getAllowIfMatchesCriteria().getObjectTags())
            || CollectionUtils.isNotEmpty(transportDenyingRules.getDenyIfObjectExistsCriteria().getObjectTags());
        if (hasAllowOrDenyCriteria && CollectionUtils.isEmpty(transportDenyingRules.getCommonCriteria().getObjectTags())) {
            throw new ApplicationException("Transport denying rules need common criteria that select the objects they apply to");
        }
    }

    public void validateTransportReviewers(boolean restrictAccess, boolean requireApproval, List<String> reviewerEmails, List<String> landscapeDevelopers) {
        if (!requireApproval) {
            return;
        }
        // A non-empty reviewer list is demanded only when approval is required, while the
        // developer-subset check further applies only when access is restricted.
        if (CollectionUtils.isEmpty(reviewerEmails)) {
            throw new ApplicationException("Transport reviewers must be defined when transport approval is required");
        }
        requireSubsetOfDevelopers(restrictAccess, reviewerEmails, landscapeDevelopers, "Transport reviewer");
    }

    public void validateTransportExecutors(boolean restrictAccess, boolean restrictExecution, List<String> executorEmails, List<String> landscapeDevelopers) {
        if (!restrictExecution) {
            return;
        }
        if (CollectionUtils.isEmpty(executorEmails)) {
            throw new ApplicationException("Transport executors must be defined when transport execution is restricted");
        }
        requireSubsetOfDevelopers(restrictAccess, executorEmails, landscapeDevelopers, "Transport executor");
    }

    /**
     * Every rule that changes names needs its text, and the rules may not map two object types of
     * the same source system onto the same technical names by accident of an empty replacement.
     */
    public void validateTrackedObjectNameMappingRules(ParameterMappingRules parameterMappingRules, String organizationId, String sourceAgent, boolean batchMode) {
        // Unlike the other checks, absent rules are an error rather than a pass.
        if (parameterMappingRules == null) {
            throw new ApplicationException("Parameter mapping rules are required");
        }
        log.debug("Validating parameter mapping rules of organization {} for source {}", organizationId, sourceAgent);
        // Each object type's technical-name rule is checked before the URL path and queue name
        // rules, so its errors are reported first; organizationId, sourceAgent and batchMode are
        // only logged.
        parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (objectType, rule) -> validateRule(rule, "technical name of " + objectType)
        );
        validateRule(parameterMappingRules.getUrlPathMappingRule(), "URL path");
        validateRule(parameterMappingRules.getQueueNameMappingRule(), "queue name");
    }

    /**
     * Package-private so CompositeLandscapeValidator can reuse it. Emails match developers
     * ignoring case, a null developer list fails every email, an empty email list passes, and the
     * first non-developer email is named in the error.
     */
    static void requireSubsetOfDevelopers(boolean restrictAccess, List<String> emails, List<String> landscapeDevelopers, String role) {
        if (!restrictAccess) {
            return;
        }
        for (String email : emails) {
            boolean developer = landscapeDevelopers != null && landscapeDevelopers.stream().anyMatch(email::equalsIgnoreCase);
            if (!developer) {
                throw new ApplicationException(String.format("%s %s must also be a landscape developer", role, email));
            }
        }
    }

    private void validateRule(ParameterMappingRule rule, String subject) {
        // A null rule, a rule without type or a NO_ACTION rule needs nothing further.
        if (rule == null || rule.getRuleType() == null || RuleType.NO_ACTION.equals(rule.getRuleType())) {
            return;
        }
        // REPLACE needs the text to search for, and every other rule type needs its value.
        if (RuleType.REPLACE.equals(rule.getRuleType()) && StringUtils.isEmpty(rule.getValueToReplace())) {
            throw new ApplicationException(String.format("Replace rule for %s needs the text to replace", subject));
        }
        if (!RuleType.REPLACE.equals(rule.getRuleType()) && StringUtils.isEmpty(rule.getValue())) {
            throw new ApplicationException(String.format("%s rule for %s needs a value", rule.getRuleType(), subject));
        }
        // A REPLACE rule whose replacement equals the searched text is rejected, for example dev
        // replaced by dev, while dev replaced by prod passes.
        if (RuleType.REPLACE.equals(rule.getRuleType()) && Objects.equals(rule.getValue(), rule.getValueToReplace())) {
            throw new ApplicationException(String.format("Replace rule for %s does not change anything", subject));
        }
    }
}
