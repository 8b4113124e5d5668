/*
 * Request to create a landscape of two or more items, built through Lombok's builder or filled
 * through setters. validate checks the required fields and items, then throws one
 * ApplicationException that lists every problem. The no-argument validate uses a fixed heading,
 * while the overload lets a caller put its own heading on the same checks. Items nest as
 * CreateLandscapeItemRequest, each naming one agent with a system description.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLandscapeRequest implements Serializable {

    private String organizationId;
    private String requestedBy;
    private String name;
    private Platform platform;
    private boolean binary;
    private boolean useIntegratedTransportManagement;
    private boolean requireTransportApproval;
    private boolean lookupTransportsAutomatically;
    private boolean enableReplication;
    private boolean enableNamingValidation;
    private boolean restrictExecution;
    private boolean restrictAccess;
    private boolean defineVirtualLandscapeItemsManually;
    private boolean saveTransportConfigurationBeforeApproval;
    private boolean allowTransportOfOlderVersions;
    private boolean useInheritFromSourceByDefaultForExistingObjects;
    private boolean attachDependentObjectsForB2B;
    private boolean autoActivateB2bAgreements;
    private boolean suppressWarningsForAuxiliaryB2BObjects;
    private Date scheduledTransportsExecutionTime;
    private String fetchExternalTicketsSendMessageRequestId;
    private String ticketPrefix;
    private String transportPrefix;
    private List<String> transportReviewerEmails;
    private List<String> transportExecutorEmails;
    private List<String> landscapeDevelopers;
    private List<ReplacementRule> replacementRules;
    private TransportDenyingRules transportDenyingRules;
    private ParameterMappingRules parameterMappingRules;
    private Map<WebhookEventType, List<String>> webhookIntegrations;
    private List<String> transportValidationTags;
    private EmailNotificationConfig emailNotificationConfig;
    private CommentPropagationPolicy commentPropagationPolicy;
    /**
     * A request built without items gets an empty list from the builder, and validation rejects
     * that list as having fewer than two items.
     */
    @Builder.Default
    private List<CreateLandscapeItemRequest> landscapeItems = new ArrayList<>();

    public void validate() {
        validate("Landscape creation request is not valid:\n");
    }

    /**
     * The prefix is joined to the problems with nothing in between, which is why the default
     * prefix ends in a newline.
     */
    public void validate(String messagePrefix) {
        List<String> problems = new ArrayList<>();
        if (StringUtils.isBlank(name)) {
            problems.add("name is required");
        }
        if (platform == null) {
            problems.add("platform is required");
        }
        if (StringUtils.isBlank(organizationId)) {
            problems.add("organizationId is required");
        }
        // A null list and a list of zero or one item give the same problem. The per-item check
        // runs only when there are at least two items, so one blank agent id among three items is
        // reported once. Of each item, only the agent id and the system description are checked.
        if (landscapeItems == null || landscapeItems.size() < 2) {
            problems.add("at least 2 landscape items are required");
        } else if (landscapeItems.stream().anyMatch(item -> StringUtils.isBlank(item.getAgentId()) || StringUtils.isBlank(item.getSystemDescription()))) {
            problems.add("every landscape item needs an agent id and a system description");
        }
        if (!problems.isEmpty()) {
            throw new ApplicationException(messagePrefix + String.join("\n", problems));
        }
    }

    /**
     * One system of the landscape: the agent that hosts it, its description, its orderNum, whether
     * it is virtual, and its approval and deploy settings.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CreateLandscapeItemRequest implements Serializable {

        private String agentId;
        private String systemDescription;
        private int orderNum;
        private boolean virtual;
        private boolean requireApproval;
        private List<String> reviewerEmails;
        private boolean deployAfterTransport;
    }
}
