/*
 * Request naming the migration and the target composite landscape whose overview is built.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class GetMigrationOverviewRequest implements Serializable {

    private String migrationCompositeLandscapeId;
    private String targetCompositeLandscapeId;
}
