/*
 * Immutable overview result, created only through the static of factory, which takes its four
 * values in field order.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "of")
public class MigrationOverviewResponse {

    private final List<MigrationOverviewItem> migrationOverviewItems;

    private final int migratedPiObjectsCount;

    private final int notMigratedPiObjectsCount;

    private final List<Tag> tagsFilter;
}
