package com.garravan.irt.changetracking.partnerdirectory.domain;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rejects a partner directory request before anything is sent to the tenant: an alternative
 * partner is identified by agency, scheme and id, a parameter by partner id and id.
 */
public final class PartnerDirectoryParameterValidator {

    private PartnerDirectoryParameterValidator() {
    }

    public static void validateParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (partnerDirectoryParameterRequest == null || partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata() == null) {
            throw new ApplicationException("Partner directory parameter metadata is required");
        }
        PartnerDirectoryParameterMetadata metadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        validateIdentifiers(metadata.getType(), metadata.getId(), metadata.getPid(), metadata.getAgency(), metadata.getScheme());
        if (metadata.getType() == TrackedObjectType.STRING_PARAMETER && partnerDirectoryParameterRequest.getValue() == null) {
            throw new ApplicationException(String.format("Value of string parameter %s of partner %s is required", metadata.getId(), metadata.getPid()));
        }
        if (metadata.getType() == TrackedObjectType.BINARY_PARAMETER && partnerDirectoryParameterRequest.getValueBytes() == null
            && partnerDirectoryParameterRequest.getValue() == null) {
            throw new ApplicationException(String.format("Value of binary parameter %s of partner %s is required", metadata.getId(), metadata.getPid()));
        }
    }

    public static void validatePartnerDirectoryParameterKeys(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys) {
        if (partnerDirectoryParameterKeys == null || partnerDirectoryParameterKeys.isEmpty()) {
            throw new ApplicationException("At least one partner directory parameter is required");
        }
        for (PartnerDirectoryParameterKey key : partnerDirectoryParameterKeys) {
            validateIdentifiers(key.getType(), key.getId(), key.getPid(), key.getAgency(), key.getScheme());
        }
    }

    private static void validateIdentifiers(TrackedObjectType type, String id, String pid, String agency, String scheme) {
        if (type == null || !TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes().contains(type)) {
            throw new ApplicationException(String.format("Unsupported partner directory object type: %s", type));
        }
        if (StringUtils.isBlank(id)) {
            throw new ApplicationException(String.format("Id of %s is required", type.getTitle()));
        }
        if (type == TrackedObjectType.ALTERNATIVE_PARTNER) {
            if (StringUtils.isAnyBlank(agency, scheme)) {
                throw new ApplicationException(String.format("Agency and scheme of alternative partner %s are required", id));
            }
        } else if (StringUtils.isBlank(pid)) {
            throw new ApplicationException(String.format("Partner id of %s %s is required", type.getTitle(), id));
        }
    }
}
