/*
 * Details of one processed message: GUID, correlation id, error text and logs link, plus the
 * additional payload entries and custom header properties read for it.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;

import java.util.List;

import lombok.Data;

@Data
public class GetAttachmentsMetadataAndLinksResponse {

    private String messageGuid;
    private String correlationId;
    private String errorMessage;
    private String logsLink;
    private List<AdditionalPayloadEntry> additionalPayloadEntries;
    private List<CustomHeaderProperty> customHeaderProperties;
}
