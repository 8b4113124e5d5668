package com.garravan.irt.pro.adaptermessagemonitor.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The program's flat view of one adapter engine message: its ids, status, times and interface
 * ("namespace|name"), with the group ids under which it is recorded.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdapterFrameworkIrtData {

    private String messageId;
    private String messageKey;
    private String referenceId;
    private String groupId;
    private String outboundGroupId;
    private String status;
    private Date startTime;
    private Date endTime;
    private String qualityOfService;
    private String compressedMessageInterface;
}
