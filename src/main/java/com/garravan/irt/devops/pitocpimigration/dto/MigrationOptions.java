/*
 * Mutable serializable settings for a migration: the profile, the XSLT and file content conversion
 * modes, sender and partner identifiers, and an inbound queue name. The one-argument constructor
 * sets only the profile.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class MigrationOptions implements Serializable {

    private ProfileType profileType;

    private XsltMode xsltMode;

    private FileContentConversionMode fileContentConversionMode;

    private String senderName;

    private String senderInterface;

    private String partnerId;

    private String inboundProcessingQueueName;

    public MigrationOptions(ProfileType profileType) {
        this.profileType = profileType;
    }
}
