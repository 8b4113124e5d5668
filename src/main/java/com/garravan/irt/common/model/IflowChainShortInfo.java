/*
 * Short view of an iFlow chain: the chain's own names, taken from the base class, plus its sender
 * iFlow and the iFlows it chains.
 */
package com.garravan.irt.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class IflowChainShortInfo extends CpiObjectShortInfo {

    private CpiObjectShortInfo senderIFlow;

    private List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();

    public IflowChainShortInfo(IntegrationObject iflowChainIntegrationObject, CpiObjectShortInfo senderIFlow, List<CpiObjectShortInfo> chainedIFlows) {
        super(iflowChainIntegrationObject);
        this.senderIFlow = senderIFlow;
        // The list is copied, so later changes to the caller's list leave this view unchanged; a
        // null list throws NullPointerException.
        this.chainedIFlows = new ArrayList<>(chainedIFlows);
    }
}
