/*
 * Rewrites system and channel references inside an agreement JSON payload and a B2B scenario JSON
 * payload so that they point at the systems and channels chosen for a landscape purpose. The
 * public entry method first patches the agreement's partner and company system blocks. It then
 * walks the tracked child objects, matches each B2B scenario child to a business transaction by
 * id, and patches the sender and receiver system and adapter properties of that transaction's
 * first activity. Both payloads are changed in place, and every step reads the same
 * EnricherParameters. A missing JSON node or a null parameter leaves the matching part untouched.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@RequiredArgsConstructor
public class AgreementAndB2BScenarioPayloadEnricher {

    /**
     * Read on every call rather than copied, so setter changes made between calls change what
     * later calls write.
     */
    private final EnricherParameters enricherParameters;

    public void updateElementsRelatedToTpmPurpose(
        JSONObject agreementJsonObject,
        JSONObject b2bScenariosJsonObject,
        List<TrackedObject> childObjects
    ) {
        // The two steps touch different JSON objects and share only the parameters, so their order
        // does not change the result.
        updateElementsRelatedToTpmPurposeInAgreementPayload(agreementJsonObject);
        updateElementsRelatedToTpmPurposeInB2BScenarioPayload(b2bScenariosJsonObject, childObjects);
    }

    private void updateElementsRelatedToTpmPurposeInAgreementPayload(JSONObject agreementJsonObject) {
        System partnerProfileSystemRelatedToLandscapePurpose = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();

        // a missing system is not replaced in the agreement payload
        if (partnerProfileSystemRelatedToLandscapePurpose != null) {
            // The flag picks the node that holds the partner's system id block:
            // CommunicationPartnerData when linked, otherwise TradingPartnerDetails. optJSONObject
            // yields null for a missing or non-object key, so any absent level ends the chain
            // without writing.
            Optional.ofNullable(agreementJsonObject.optJSONObject(enricherParameters.isLinkedWithCommunicationPartner() ? "CommunicationPartnerData" : "TradingPartnerDetails"))
                .map(jo -> jo.optJSONObject("IdForSystemInstance"))
                .map(jo -> jo.optJSONObject("Properties"))
                .ifPresent(senderSystemProperties -> {
                    senderSystemProperties.put("Id", partnerProfileSystemRelatedToLandscapePurpose.getId());
                    senderSystemProperties.put("Label_Name", partnerProfileSystemRelatedToLandscapePurpose.getName());
                    senderSystemProperties.put("Label_Purpose", partnerProfileSystemRelatedToLandscapePurpose.getPurpose());
                });

            // This alias block is looked up whatever the flag says, and only its Alias is
            // overwritten.
            Optional.ofNullable(agreementJsonObject.optJSONObject("TradingPartnerData"))
                .map(jo -> jo.optJSONObject("AliasForSystemInstance"))
                .map(jo -> jo.optJSONObject("Properties"))
                .ifPresent(receiverSystemProperties -> {
                    receiverSystemProperties.put("Alias", partnerProfileSystemRelatedToLandscapePurpose.getAlias());
                });
        }

        // Handled independently of the partner system, so either side can be updated while the
        // other is null.
        System companyOrSubsidiarySystemRelatedToLandscapePurpose = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();

        if (companyOrSubsidiarySystemRelatedToLandscapePurpose != null) {
            Optional.ofNullable(agreementJsonObject.optJSONObject("CompanyData"))
                .map(jo -> jo.optJSONObject("SystemInstance"))
                .map(jo -> jo.optJSONObject("Properties"))
                .ifPresent(senderSystemProperties -> {
                    senderSystemProperties.put("Id", companyOrSubsidiarySystemRelatedToLandscapePurpose.getId());
                    senderSystemProperties.put("Label_Alias", companyOrSubsidiarySystemRelatedToLandscapePurpose.getAlias());
                    senderSystemProperties.put("Label_Name", companyOrSubsidiarySystemRelatedToLandscapePurpose.getName());
                    senderSystemProperties.put("Label_Purpose", companyOrSubsidiarySystemRelatedToLandscapePurpose.getPurpose());
                });
        }
    }

    private void updateElementsRelatedToTpmPurposeInB2BScenarioPayload(JSONObject b2bScenariosJsonObject, List<TrackedObject> childObjects) {
        for (TrackedObject childObject : childObjects) {
            if (childObject.getObjectType() != TrackedObjectType.CLOUD_B2B_SCENARIO) {
                continue;
            }
            // The child's name must have the form "prefix|id" and the second pipe-separated
            // segment is used. For example "X|1234" gives "1234" and "a|b|c" gives "b".
            String b2bScenarioId = childObject.getName().split("\\|")[1];

            // getJSONArray and getString throw JSONException when BusinessTransactions or an Id is
            // missing. The array is fetched again for each child, and the linear search keeps the
            // first transaction whose Id matches.
            JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
            JSONObject businessTransaction = null;
            for (int i = 0; i < businessTransactions.length(); i++) {
                JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
                String id = currentBusinessTransaction.getString("Id");
                if (id.equals(b2bScenarioId)) {
                    businessTransaction = currentBusinessTransaction;
                    break;
                }
            }
            // if we can't find the b2b scenario with specific id, just skip
            if (businessTransaction == null) {
                continue;
            }

            // Only the first activity is used. An absent or empty activities array, or any missing
            // level below it, yields null.
            JSONObject choreographyProperties = Optional.ofNullable(businessTransaction.optJSONArray("BusinessTransactionActivities"))
                .filter(Predicate.not(JSONArray::isEmpty))
                .map(jsonArray -> jsonArray.optJSONObject(0))
                .map(jo -> jo.optJSONObject("ChoreographyProperties"))
                .map(jo -> jo.optJSONObject("Properties"))
                .orElse(null);
            if (choreographyProperties == null) {
                // Like the skip above, a matched transaction with no first activity or
                // choreography properties is skipped and the next child object is processed.
                continue;
            }

            System newSenderSystem;
            System newReceiverSystem;
            List<Channel> newSenderChannels;
            List<Channel> newReceiverChannels;
            // INBOUND means the partner sends and the company receives. Any other value, including
            // null, takes the outbound branch with the roles swapped.
            if (childObject.getDeserializedAdditionalData().getB2bScenarioDirection() == B2BScenarioMetadata.Direction.INBOUND) {
                newSenderSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
            } else {
                newSenderSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
            }
            // sender system
            JSONObject senderSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_SYSTEM"))
                .map(jo -> jo.optJSONObject("Properties"))
                .orElse(null);
            // updateSystemProperties does nothing when either the JSON block or the chosen system
            // is null, so a missing SENDER_SYSTEM node is skipped quietly.
            updateSystemProperties(senderSystemProperties, newSenderSystem);

            // receiver system
            JSONObject receiverSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_SYSTEM"))
                .map(jo -> jo.optJSONObject("Properties"))
                .orElse(null);
            updateSystemProperties(receiverSystemProperties, newReceiverSystem);

            // sender adapter
            JSONObject senderAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_ADAPTER"))
                .map(jo -> jo.optJSONObject("Properties"))
                .orElse(null);
            updateSenderChannels(senderAdapterProperties, newSenderChannels);

            // receiver adapter
            JSONObject receiverAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_ADAPTER"))
                .map(jo -> jo.optJSONObject("Properties"))
                .orElse(null);
            // The sender channels are passed too, because the receiver adapter's ACK template
            // fields are resolved against the sending side's channels.
            updateReceiverChannels(receiverAdapterProperties, newReceiverChannels, newSenderChannels);
        }
    }

    /**
     * Used for both sender and receiver blocks despite the parameter name. It overwrites the id,
     * alias, name and purpose fields together.
     */
    private void updateSystemProperties(JSONObject systemProperties, System newSenderSystem) {
        if (systemProperties == null || newSenderSystem == null) {
            return;
        }
        systemProperties.put("SystemInstanceId", newSenderSystem.getId());
        systemProperties.put("SystemInstanceAlias", newSenderSystem.getAlias());
        systemProperties.put("Label_SystemInstanceName", newSenderSystem.getName());
        systemProperties.put("Label_Purpose", newSenderSystem.getPurpose());
    }

    /**
     * Both the main template and the functional-ACK template of the sender adapter are looked up
     * in the same sender channel list. Each lookup succeeds or fails on its own.
     */
    private void updateSenderChannels(JSONObject adapterProperties, List<Channel> newSenderChannels) {
        updateChannelProperties(
            adapterProperties,
            newSenderChannels,
            new ChannelMapping(
                "CommunicationChannelTemplateAlias",
                "CommunicationChannelTemplateId",
                "Label_CommunicationChannelTemplateName"
            )
        );
        updateChannelProperties(
            adapterProperties,
            newSenderChannels,
            new ChannelMapping(
                "CCTForSenderFunctionalACKAlias",
                "CCTForSenderFunctionalACKId",
                "Label_CCTForSenderFunctionalACKName"
            )
        );
    }

    /**
     * The main and functional-ACK templates are resolved against the receiver channels. The ACK
     * template uses the sender channels.
     */
    private void updateReceiverChannels(
        JSONObject adapterProperties,
        List<Channel> newReceiverChannels,
        List<Channel> newSenderChannels
    ) {
        updateChannelProperties(
            adapterProperties,
            newReceiverChannels,
            new ChannelMapping(
                "CommunicationChannelTemplateAlias",
                "CommunicationChannelTemplateId",
                "Label_CommunicationChannelTemplateName"
            )
        );
        updateChannelProperties(
            adapterProperties,
            newReceiverChannels,
            new ChannelMapping(
                "CCTForSenderFunctionalACKAlias",
                "CCTForSenderFunctionalACKId",
                "Label_CCTForSenderFunctionalACKName"
            )
        );
        updateChannelProperties(
            adapterProperties,
            newSenderChannels,
            new ChannelMapping(
                "ACKCommunicationChannelTemplateAlias",
                "ACKCommunicationChannelTemplateId",
                "Label_ACKCommunicationChannelTemplateName"
            )
        );
    }

    /**
     * A channel is found by the name already stored under the label key, so a field is only
     * rewritten when the payload names a channel. The first channel with an equal name wins and
     * its id, alias and name are written; if none matches, nothing changes. For example, label
     * "EDI_IN" with channels [A named "EDI_OUT", B named "EDI_IN"] writes B's id and alias.
     */
    private void updateChannelProperties(
        JSONObject adapterProperties,
        List<Channel> channels,
        ChannelMapping channelMapping
    ) {
        // A null block or a null or empty channel list means there is nothing to resolve against.
        if (adapterProperties == null || CollectionUtils.isEmpty(channels)) {
            return;
        }
        // optString returns an empty string for a missing key, which skips the lookup below.
        String labelValue = adapterProperties.optString(channelMapping.labelProperty());
        if (isNotEmpty(labelValue)) {
            for (Channel channel: channels) {
                if (channel.getName().equals(labelValue)) {
                    adapterProperties.put(channelMapping.idProperty(), channel.getId());
                    adapterProperties.put(channelMapping.aliasProperty(), channel.getAlias());
                    adapterProperties.put(channelMapping.labelProperty(), channel.getName());
                    break;
                }
            }
        }
    }

    /**
     * A mutable holder filled by the caller before enrichment. A null system or channel list turns
     * off every update that depends on it.
     */
    @Getter
    @Setter
    @ToString
    public static class EnricherParameters {

        /**
         * Selects CommunicationPartnerData over TradingPartnerDetails as the agreement node that
         * receives the partner system's id, name and purpose.
         */
        private boolean linkedWithCommunicationPartner;
        private System partnerProfileSystemRelatedToLandscapePurpose;
        private System companyOrSubsidiarySystemRelatedToLandscapePurpose;
        private List<Channel> partnerProfileChannelsRelatedToLandscapePurpose;
        private List<Channel> companyOrSubsidiaryChannelsRelatedToLandscapePurpose;

    }

    /**
     * Names the three adapter property keys that receive a channel's alias, id and name. The label
     * key also serves as the lookup key for the matching channel.
     */
    private record ChannelMapping(
        String aliasProperty,
        String idProperty,
        String labelProperty
    ) {}

}
