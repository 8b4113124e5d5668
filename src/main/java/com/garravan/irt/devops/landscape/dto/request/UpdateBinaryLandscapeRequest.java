/*
 * Mutable, serializable Lombok data holder with the new settings of one binary landscape,
 * addressed by landscapeId, inside a composite landscape update. It mirrors the settings of
 * CreateBinaryLandscapeRequest but has no name, platform or agents, so those cannot change through
 * it. UpdateCompositeLandscapeRequest checks only that landscapeId is not blank.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UpdateBinaryLandscapeRequest implements Serializable {

    private String landscapeId;
    private boolean restrictExecution;
    private List<String> transportExecutorEmails;
    private boolean restrictAccess;
    private List<String> landscapeDevelopers;
    private boolean saveTransportConfigurationBeforeApproval;
    private boolean allowTransportOfOlderVersions;
    private boolean useInheritFromSourceByDefaultForExistingObjects;
    private boolean enableNamingValidation;
    private Date scheduledTransportsExecutionTime;
    private TransportDenyingRules transportDenyingRules;
    /**
     * Starts as an empty ParameterMappingRules rather than null, unlike the other object fields,
     * so a request that never sets it still carries a rules object. An explicit null can still
     * replace it through the setter.
     */
    private ParameterMappingRules parameterMappingRules = new ParameterMappingRules();
    private Map<WebhookEventType, List<String>> webhookIntegrations;
    private List<String> transportValidationTags;
    private EmailNotificationConfig emailNotificationConfig;
    private CommentPropagationPolicy commentPropagationPolicy;
    private List<ReplacementRule> replacementRules;
    private String fetchExternalTicketsSendMessageRequestId;
    private String ticketPrefix;
    private String transportPrefix;
    private boolean enableReplication;
    private boolean attachDependentObjectsForB2B;
    private boolean autoActivateB2bAgreements;
    private boolean suppressWarningsForAuxiliaryB2BObjects;
    private boolean requireTransportApproval;
    private List<String> transportReviewerEmails;
    private boolean deployAfterTransport;
}
