/*
 * Immutable outcome of one adapter send, made through its builder: the URL posted to, the tenant's
 * processing log id and the HTTP response.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.http.ResponseEntity;

@Getter
@Builder
@ToString
public class MessageSendingResult {

    private final String url;

    private final String messageProcessingLogId;

    private final ResponseEntity<?> responseEntity;
}
