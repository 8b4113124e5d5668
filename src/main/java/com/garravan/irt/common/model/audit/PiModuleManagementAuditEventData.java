package com.garravan.irt.common.model.audit;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which communication channel got its logging modules changed, and the PI objects using it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PiModuleManagementAuditEventData implements Serializable {

    /**
     * Serializable because AuditEntry.AdditionalData holds it and is Serializable itself.
     */
    private String channelName;

    private String channelDirection;

    private String adapterType;

    private String channelTrackedObjectIdBeforeUpdate;

    /**
     * Null until set; nothing here creates an empty list.
     */
    private List<String> relatedIcoOrSaOrRaObjectNames;
}
