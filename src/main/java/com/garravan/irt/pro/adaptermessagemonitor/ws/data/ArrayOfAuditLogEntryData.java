package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ArrayOfAuditLogEntryData {

    private final List<AuditLogEntryData> auditLogEntryData = new ArrayList<>();
}
