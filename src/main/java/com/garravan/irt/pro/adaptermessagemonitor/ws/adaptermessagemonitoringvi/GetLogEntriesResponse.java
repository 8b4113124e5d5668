package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAuditLogEntryData;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetLogEntriesResponse {

    private ArrayOfAuditLogEntryData response;
}
