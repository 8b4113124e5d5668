package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;

import java.util.List;

/**
 * One page of message entries and the right bound of the date filter for the next, older page.
 */
public record GetMessagesFromDualStackResponse(List<AbapMessageEntry> fetchedMessageEntries, String dateFilterRightBound) {
}
