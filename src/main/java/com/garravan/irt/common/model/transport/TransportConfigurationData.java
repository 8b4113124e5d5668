package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The per-object transport settings of a landscape; the concrete kind is written into the JSON so
 * that the stored configuration reads back as the same class.
 */
@Getter
@Setter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
    // Each name is written as "@type" into the stored JSON. Renaming one makes stored
    // configurations unreadable, and a subclass missing from this list cannot be read back.
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationData.class, name = "CpiIflowTransportConfigurationData"),
    @JsonSubTypes.Type(value = ProChannelTransportConfigurationData.class, name = "ProChannelTransportConfigurationData"),
    @JsonSubTypes.Type(value = ProIcoTransportConfigurationData.class, name = "ProIcoTransportConfigurationData"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationData.class, name = "ApiProxyTransportConfigurationData")
})
public abstract class TransportConfigurationData implements Serializable {

    // Set once the configuration was saved for a particular object version being transported.
    private boolean usedForParticularVersion;

    private boolean transportDenied;

    // Kept out of the JSON because the kind is already carried by "@type". Each subclass returns
    // its own fixed kind.
    @JsonIgnore
    public abstract TransportConfigurationDataType getType();
}
