/*
 * Stores a titled set of comparison settings of an organization, with the settings themselves kept
 * as a JSON string in additionalData. The string is parsed on first access into a cached
 * AdditionalData object. setAdditionalData drops that cache and serializeAdditionalData writes the
 * cached object back, so changes to the parsed settings reach the string only after
 * serializeAdditionalData runs. IntegrationObject.TestConfiguration.copyFromComparisonSettings
 * reads the parsed settings to override the run step selection of a test object.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ComparisonSettingsData extends AbstractEntity {

    private String organizationId;

    private String title;

    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                // A null string yields default settings: no strategy, no filter and false. Unknown
                // JSON properties are ignored by the shared mapper.
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ComparisonSettingsData model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string rather than return outdated
        // settings.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // When nothing has been parsed yet, the getter parses additionalData first, so a null
            // string is written out as the JSON of default settings.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for ComparisonSettingsData model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private RunStepsSelectionStrategy runStepsSelectionStrategy;

        private Set<String> runStepsFilter;

        private boolean useOnlyFinishingRunSteps;
    }
}
