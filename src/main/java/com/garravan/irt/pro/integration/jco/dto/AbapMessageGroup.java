package com.garravan.irt.pro.integration.jco.dto;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * An inbound message of the ABAP integration engine with its outbound (child) messages.
 */
@Getter
@Setter
@AllArgsConstructor
public class AbapMessageGroup {

    private AbapMessageEntry inboundMessageEntry;
    private List<AbapMessageEntry> outboundMessageEntries;

    public AbapMessageGroup(AbapMessageEntry inboundMessageEntry) {
        // The group owns a mutable, empty list, so outbound entries can be added after
        // construction.
        this(inboundMessageEntry, new LinkedList<>());
    }

    /**
     * The execution time stamps (yyyyMMddHHmmss...) sort in time order as text.
     */
    public String getInboundMessageEntryExecutionTime() {
        // Throws NullPointerException if the group was built with a null inbound entry.
        return inboundMessageEntry.getExecutionTime();
    }
}
