package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration document stored for the organization, e.g. the PI to Cloud Integration
 * migration configuration as JSON.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"entryType", "payloadSize"})
public class ExternalConfigurationStoreEntry extends AbstractEntity {

    private String organizationId;

    private ExternalConfigurationStoreEntryType entryType;

    // Kept out of toString, which shows only entryType and payloadSize. payloadSize is set on its
    // own and not derived from payload here.
    private byte[] payload;

    private long payloadSize;
}
