/*
 * Holds a downloaded payload as text with its download time, and reports its size as the number of
 * UTF-8 bytes, or zero when absent.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import java.nio.charset.StandardCharsets;

import lombok.Data;

@Data
public class PayloadDownloadResult {

    private String rawPayload;
    private long downloadTime;

    public long getPayloadSize() {
        return rawPayload == null ? 0 : rawPayload.getBytes(StandardCharsets.UTF_8).length;
    }
}
