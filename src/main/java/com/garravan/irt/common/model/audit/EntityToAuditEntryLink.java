package com.garravan.irt.common.model.audit;

import com.garravan.irt.common.model.enumeration.EntityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityToAuditEntryLink {

    /**
     * Fields left unset by the builder or the no-argument constructor are null, including
     * entityType.
     */
    private String auditEntryId;

    private EntityType entityType;

    private String entityId;

    // Kept so the entry stays readable after the entity is deleted.
    private String entityTitle;
}
