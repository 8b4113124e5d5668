/*
 * For each migrated object and its direct children, logs an INFO message for every tagging rule of
 * the organization that matches it, naming the rule and its tags. Both public entry points flatten
 * their objects into one list and hand it to addInformation. addInformation loads the rules once
 * and checks each rule against each object through matches.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Tells the user which tagging rules tag the migrated PI objects, as the migrated CPI objects get
 * these tags only through rules of their own.
 */
@Service
@RequiredArgsConstructor
public class MigrationLogsTaggingRulesService {

    private final TaggingRuleDao taggingRuleDao;

    public void addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
        MigrationLogData migrationLogData,
        IntegrationObject integrationObject,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects
    ) {
        // Only one level of children is added; grandchildren are not included. An object listed
        // twice stays in the list twice and gets its messages twice.
        List<TrackedObject> trackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : icoOrInterfaceDeterminationTrackedObjects) {
            trackedObjects.add(trackedObject);
            trackedObjects.addAll(CollectionUtils.emptyIfNull(trackedObject.getChildObjects()));
        }
        addInformation(migrationLogData, integrationObject.getOrganizationId(), trackedObjects);
    }

    public void addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(
        MigrationLogData migrationLogData,
        TrackedObject operationMappingTrackedObject
    ) {
        List<TrackedObject> trackedObjects = new ArrayList<>();
        trackedObjects.add(operationMappingTrackedObject);
        trackedObjects.addAll(CollectionUtils.emptyIfNull(operationMappingTrackedObject.getChildObjects()));
        addInformation(migrationLogData, operationMappingTrackedObject.getOrganizationId(), trackedObjects);
    }

    private void addInformation(MigrationLogData migrationLogData, String organizationId, List<TrackedObject> trackedObjects) {
        // All rules of the organization are loaded once per call and then checked in memory.
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(new TaggingRuleSearchCriteria(organizationId));
        // With R rules and M objects, this makes R×M checks and logs one message per matching
        // pair.
        for (TaggingRule taggingRule : taggingRules) {
            for (TrackedObject trackedObject : trackedObjects) {
                if (matches(taggingRule, trackedObject)) {
                    MigrationLogger.addMessage(
                        migrationLogData, MigrationLogType.INFO, MigrationLogStage.TAGGING_RULES,
                        String.format(
                            "Tagging rule '%s' tags this object with %s. Add a tagging rule for the migrated CPI objects to keep these tags.",
                            taggingRule.getName(),
                            taggingRule.getTags().stream().map(Tag::getName).collect(Collectors.joining(", "))
                        ),
                        trackedObject.getName()
                    );
                }
            }
        }
    }

    private boolean matches(TaggingRule taggingRule, TrackedObject trackedObject) {
        // An empty or null object-type list means any type matches; the agent list below works the
        // same way.
        if (CollectionUtils.isNotEmpty(taggingRule.getObjectTypes()) && !taggingRule.getObjectTypes().contains(trackedObject.getObjectType())) {
            return false;
        }
        // A rule limited to agents matches only when one agent id equals the object agent id.
        if (CollectionUtils.isNotEmpty(taggingRule.getAgents())
            && taggingRule.getAgents().stream().noneMatch(agent -> agent.getId().equals(trackedObject.getAgentId()))) {
            return false;
        }
        try {
            // A blank pattern matches every name. Otherwise the whole name must match, because
            // matches() is used and not find(), and a null name is treated as "". For example,
            // "ORD_.*" matches "ORD_IN" but not "X_ORD_IN".
            return StringUtils.isBlank(taggingRule.getObjectNamePattern())
                || Pattern.compile(taggingRule.getObjectNamePattern()).matcher(StringUtils.defaultString(trackedObject.getName())).matches();
        } catch (PatternSyntaxException ex) {
            // A rule with an invalid regular expression simply matches nothing, so it does not
            // stop the migration log.
            return false;
        }
    }
}
