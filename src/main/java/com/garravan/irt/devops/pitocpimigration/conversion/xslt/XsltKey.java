package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which channels a channel mapping template is for. The text form "SENDER|SOAP|false" lets the key
 * be used as a JSON map key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class XsltKey implements Serializable {

    private CommunicationChannelDirection direction;

    private AdapterType adapterType;

    private boolean onlyForRetry;

    /**
     * Reverses toString. Unknown enum names throw IllegalArgumentException, fewer than three parts
     * throw ArrayIndexOutOfBoundsException, and any flag other than 'true' (case-insensitive)
     * reads as false.
     */
    public XsltKey(String text) {
        String[] parts = text.split("\\|");
        this.direction = CommunicationChannelDirection.valueOf(parts[0]);
        this.adapterType = AdapterType.valueOf(parts[1]);
        this.onlyForRetry = Boolean.parseBoolean(parts[2]);
    }

    @Override
    public String toString() {
        // Must stay in step with the text constructor, since this text is used as a map key.
        return String.join("|", direction.name(), adapterType.name(), String.valueOf(onlyForRetry));
    }
}
