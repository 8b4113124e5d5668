package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A system outside this tool (ticketing, chat, mail) that a rule notifies about its alerts; the
 * additional data holds where to notify: mail recipients and/or a webhook url.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegration extends AbstractEntity {

    private String ruleId;

    private boolean enabled;

    private String organizationId;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Dropping the cached parse makes the next read use this string; without it the old parsed
     * data would keep being returned.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Parsed once and cached. A null string gives an empty AdditionalData; malformed JSON throws
     * DataDeserializationException carrying the raw text.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ExternalIntegration model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    // Notifications of such integrations go out only when a user sends them from the alert.
    public boolean isSendNotificationsManually() {
        // These accessors parse on first use, so each of them can throw the same
        // DataDeserializationException.
        return getDeserializedAdditionalData().isSendNotificationsManually();
    }

    public List<String> getEmails() {
        return getDeserializedAdditionalData().getEmails();
    }

    public String getUrl() {
        return getDeserializedAdditionalData().getUrl();
    }

    /**
     * This class has no write-back, so changes to the parsed object never reach the additionalData
     * string.
     */
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private boolean sendNotificationsManually;

        /**
         * No default: null when the JSON carries no emails.
         */
        private List<String> emails;

        private String url;
    }
}
