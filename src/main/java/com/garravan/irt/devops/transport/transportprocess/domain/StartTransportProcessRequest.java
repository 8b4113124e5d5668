package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.AbstractProcessRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Import of a transport into one target landscape item (or its rollback there), with the source,
 * previous and target systems resolved.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class StartTransportProcessRequest extends AbstractProcessRequest {

    @ToString.Include
    private String requestId;

    @ToString.Include
    private Transport transport;

    /**
     * Only fields marked with ToString.Include, plus the superclass's, are printed, so agents and
     * items stay out of the log text.
     */
    private LandscapeItem sourceLandscapeItem;

    private LandscapeItem prevLandscapeItem;

    @ToString.Include
    private LandscapeItem targetLandscapeItem;

    private Agent sourceAgent;

    private Agent prevAgent;

    private Agent targetAgent;

    /**
     * Starts empty, never null unless a setter puts null.
     */
    private List<TransportItem> targetTransportItems = new ArrayList<>();

    @ToString.Include
    private boolean rollback;

    /**
     * An agent synchronized right before this request, so its initial synchronization is skipped.
     */
    private String synchronizedTargetAgentId;

    private String creatorUserTechnicalId;

    /**
     * Lets the import go on past the skip causes that can be overridden.
     */
    private boolean suppressValidationWhenPossible;
}
