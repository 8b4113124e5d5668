package com.garravan.irt.common.model.testingtool.messagesending.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Selects the send message requests to delete: by their ids or by the test objects they belong
 * to.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SendMessageRequestDeletionRequest {

    /**
     * The builder leaves unset lists null, so either selector may be absent.
     */
    private List<String> ids;

    private List<String> integrationObjectIds;
}
