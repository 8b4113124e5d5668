package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import lombok.Data;
import lombok.ToString;

/**
 * Creates a channel mapping template, or updates the one with the given id.
 */
@Data
@ToString(exclude = "xsltPayload")
public class SaveMigrationTemplateRequest {

    private String id;

    private String name;

    private CommunicationChannelDirection direction;

    private AdapterType adapterType;

    private boolean onlyForRetry;

    private boolean defaultTemplate;

    /**
     * Left out of toString, so logging the request does not print the whole XSLT.
     */
    private String xsltPayload;
}
