package com.garravan.irt.common.model;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An XSLT that converts PI communication channels of one direction and adapter type during a
 * PI to Cloud Integration migration.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"name", "direction", "adapterType", "defaultTemplate"})
public class MigrationTemplate extends AbstractEntity {

    private String organizationId;

    private String name;

    private CommunicationChannelDirection direction;

    private AdapterType adapterType;

    private boolean onlyForRetry;

    private boolean defaultTemplate;

    // The XSLT stylesheet as text. direction and adapterType decide which channels it is applied
    // to.
    private String xsltPayload;
}
