/*
 * Holds an organization's stored product licence in two pairs: the signed licence as a JSON string
 * with its parsed form, and extra flags as a JSON string with their parsed form. Each pair is kept
 * in step lazily. The getters parse the string on first use and cache the result, and the string
 * setters drop that cache. The serialize methods write the parsed object back into the string, so
 * they must be called after editing a parsed object and before storing it.
 * stubLicenseIdAndSecretKey masks the identifiers for display.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The product licence of an organization as stored: the signed licence data (licenseData) and
 * the object licences (items). Its id is the licence id.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"organizationId", "valid"})
public class IrtLicense extends AbstractEntity {

    private String organizationId;

    // The signed licence as JSON; never sent to clients, it holds the licence key.
    @JsonIgnore
    private String licenseData;

    // Cached parsed form of licenseData; getProductLicense leaves it null while licenseData is
    // null.
    private ProductLicense productLicense;

    // JSON text of AdditionalData; a null value is read as a fresh AdditionalData.
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Null until first read; getIrtLicenseItems replaces null with an empty list.
    private List<IrtLicenseItem> irtLicenseItems;

    private IrtLicenseActualData actualData;

    // Result of the last validation, worked out on read and never stored.
    private Boolean valid;

    public ProductLicense getProductLicense() {
        // Parsing happens only when nothing is cached, and setLicenseData clears the cache so that
        // a new string is parsed again. When both are null, the result is null.
        if (productLicense == null && licenseData != null) {
            try {
                productLicense = jsonMapper.readValue(licenseData, ProductLicense.class);
            } catch (IOException ex) {
                // A parse failure becomes an unchecked exception that names the licence id.
                throw new DataDeserializationException(String.format("Error occurred while deserializing licence data of licence %s.", id), ex);
            }
        }
        return productLicense;
    }

    public void setLicenseData(String licenseData) {
        // The cache is dropped first so that getProductLicense can't return data parsed from the
        // previous string.
        this.productLicense = null;
        this.licenseData = licenseData;
    }

    public void serializeLicenseData() {
        try {
            // The cached object is written as it is. If productLicense is null, Jackson writes the
            // JSON literal null, which later parses back to null.
            licenseData = jsonMapper.writeValueAsString(productLicense);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing licence data of licence %s.", id), ex);
        }
    }

    /**
     * Masks the licence id and key before the licence is shown; the stored licence is unchanged.
     */
    public void stubLicenseIdAndSecretKey() {
        // This goes through the getter so that the licence is parsed from licenseData before
        // licenseData is cleared below.
        ProductLicense shownProductLicense = getProductLicense();
        if (shownProductLicense != null) {
            shownProductLicense.setLicenseId(Agent.PWD_STUB);
            shownProductLicense.setLicenseKey(Agent.PWD_STUB);
        }
        // The entity id is overwritten as well, so after stubbing this object no longer carries
        // its real licence id.
        id = Agent.PWD_STUB;
        // Only the masked parsed copy is left, so a later serializeLicenseData would write that
        // masked copy.
        licenseData = null;
        // getIrtLicenseItems never returns null, so a licence without items simply skips this
        // loop.
        for (IrtLicenseItem irtLicenseItem : getIrtLicenseItems()) {
            irtLicenseItem.setLicenseId(Agent.PWD_STUB);
        }
    }

    public List<IrtLicenseItem> getIrtLicenseItems() {
        if (irtLicenseItems == null) {
            irtLicenseItems = new ArrayList<>();
        }
        return irtLicenseItems;
    }

    public AdditionalData getDeserializedAdditionalData() {
        // A null additionalData yields a new empty AdditionalData, so the method returns an object
        // or throws; it never returns null.
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for IrtLicense model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is dropped so that the next read parses the new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // This uses the getter, so when nothing has been parsed yet it writes back the current
            // string, or an empty AdditionalData when the string is null.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for IrtLicense model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private LicenseModelVersion licenseModelVersion;

        /**
         * False by default in a freshly created AdditionalData.
         */
        private boolean iflowHashesMigrationCompletedOrNotNeeded;
    }
}
