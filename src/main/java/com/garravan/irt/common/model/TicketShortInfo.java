/*
 * Light view of a ticket: technical id, name and status added to GeneralShortInfo; equality and
 * toString include the parent's fields too.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TicketStatus;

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
public class TicketShortInfo extends GeneralShortInfo {

    private String technicalTicketId;

    private String name;

    private TicketStatus status;
}
