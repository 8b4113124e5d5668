// Stands in for B2BScenarioMetadata of the maker's Trading Partner Management client library (the metadata of one B2B scenario (business transaction) of an agreement).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class B2BScenarioMetadata extends TpmObjectMetadata {

    private String agreementId;

    private Direction direction;

    private String initiator;

    private String reactor;

    private boolean activated;

    private String updateStatus;

    private String senderSystemPurpose;

    private String receiverSystemPurpose;

    private CommunicationChannelTemplateMetadata senderCommunicationChannelMetadata;

    private CommunicationChannelTemplateMetadata receiverCommunicationChannelMetadata;

    private MigMetadata senderMigMetadata;

    private MigMetadata receiverMigMetadata;

    private MagMetadata magMetadata;

    private String customMappingIFlowUrl;

    private String preIFlowUrl;

    private String postIFlowUrl;

    public enum Direction {
        INBOUND,
        OUTBOUND
    }
}
