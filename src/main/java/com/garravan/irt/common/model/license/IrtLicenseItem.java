/*
 * Represents one object licence within a product licence, stored as a signed JSON string alongside
 * a lazily parsed ObjectLicense. getObjectLicense parses the string and caches the result, and
 * setLicenseItemData drops that cache. serializeLicenseItemData writes the cached object back, so
 * it must follow any edit of the parsed licence before the item is stored.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.ObjectLicense;

import java.io.IOException;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A signed licence for one object (identified by system and object hash) of a product licence.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"systemId", "objectHash", "objectType", "active"})
public class IrtLicenseItem extends AbstractEntity {

    private String organizationId;

    // Id of the owning product licence; IrtLicense.stubLicenseIdAndSecretKey masks it for display.
    private String licenseId;

    private String systemId;

    private String objectHash;

    private String objectName;

    private String displayedName;

    // Kept as TrackedObjectType, unlike the string type used in IrtLicenseActualData.
    private TrackedObjectType objectType;

    private String trackedObjectId;

    private boolean active;

    // The signed object licence as JSON.
    @JsonIgnore
    private String licenseItemData;

    // Cached parse of licenseItemData; like the string, it is left out of JSON output.
    @JsonIgnore
    private ObjectLicense objectLicense;

    public ObjectLicense getObjectLicense() {
        // Parsing happens only while nothing is cached; when both fields are null, the result is
        // null.
        if (objectLicense == null && licenseItemData != null) {
            try {
                objectLicense = jsonMapper.readValue(licenseItemData, ObjectLicense.class);
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing data of licence item %s.", id), ex);
            }
        }
        return objectLicense;
    }

    public void setLicenseItemData(String licenseItemData) {
        // The cache is dropped first so that the next read parses the new string and not stale
        // data.
        this.objectLicense = null;
        this.licenseItemData = licenseItemData;
    }

    public void serializeLicenseItemData() {
        try {
            // A null objectLicense is written as the JSON literal null.
            licenseItemData = jsonMapper.writeValueAsString(objectLicense);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing data of licence item %s.", id), ex);
        }
    }

    // Returns this same instance; JsonIgnore stops Jackson from serializing it, which would
    // otherwise recurse without end.
    @JsonIgnore
    public IrtLicenseItem getSelf() {
        return this;
    }
}
