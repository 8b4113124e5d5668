/*
 * Mutable bean describing one sender of an iFlow: its start event and process, adapter type,
 * authentication, credential and URL, and whether it links to or is linked by another process in
 * the same iFlow.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SenderMetadata implements CpiEndpointMetadata, Serializable {

    private String startEventId;

    private String iFlowTechnicalName;

    private String name;

    private String processId;

    private String componentType;

    // The type found in the source iFlow; componentType may be rewritten while preparing a test
    // iFlow.
    private String initialComponentType;

    private String system;

    private String senderAuthType;

    private boolean csrfProtected;

    private String credentialName;

    private String url;

    /**
     * Starts empty, so callers can add ids without a null check.
     */
    private List<String> idsRelatedToThisProcess = new ArrayList<>();

    private boolean hasLinkToAnotherProcessInTheIFlow;

    private boolean linkedByAnotherProcessInTheIFlow;

    @JsonIgnore
    public boolean isClientCertificateAuthType() {
        // Exact, case-sensitive comparison; a null or any other auth type gives false.
        return "ClientCertificate".equals(senderAuthType);
    }
}
