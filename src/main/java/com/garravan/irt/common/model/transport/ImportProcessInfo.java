package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The process that imports (or rolls back) a transport, with its start and finish time.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ImportProcessInfo implements Serializable {

    private String processId;

    private Date startDate;

    private Date finishDate;

    public ImportProcessInfo(String processId) {
        this.processId = processId;
    }

    /**
     * Restarting clears the finish date, so a rerun is not shown as finished at the old time.
     */
    public ImportProcessInfo start() {
        this.startDate = new Date();
        this.finishDate = null;
        return this;
    }

    /**
     * Stamps the current time without checking start; a second call overwrites it.
     */
    public ImportProcessInfo finish() {
        this.finishDate = new Date();
        return this;
    }
}
