/*
 * Request to apply transitions to several tickets at once, one item per ticket naming the
 * transition to apply; the item list starts empty.
 */
package com.garravan.irt.devops.ticket.dto.request;

import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class ResolveTicketInBatchModeRequest implements Serializable {

    private List<Item> items = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item implements Serializable {

        private String ticketId;
        private TicketTransition ticketTransition;
    }
}
