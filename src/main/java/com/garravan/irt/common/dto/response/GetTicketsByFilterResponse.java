/*
 * One page of tickets with page and total counts; the all-args constructor takes tickets, then
 * pages, then total.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Ticket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetTicketsByFilterResponse {

    private List<Ticket> tickets;
    private int countOfPages;
    private int totalCountOfObjects;
}
