package com.garravan.irt.rest.dto;

/**
 * Whether the iFlow content search can be offered: it needs its table, PostgreSQL and a cloud
 * deployment.
 */
public record EmbeddingAvailabilityResponse(
    boolean iflowSearchContentTableExists,
    boolean postgresqlDatabase,
    boolean cloudDeployment
) {
}
