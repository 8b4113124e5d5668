package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An alert attachment as seen by the cleanup: its blob store entry id, size and the creation
 * date of its alert.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class AlertBlobStoreEntryMaintenance extends AbstractEntity {

    private long payloadSize;

    /**
     * The alert's creation date, not the attachment's own.
     */
    private Date alertCreationDate;
}
