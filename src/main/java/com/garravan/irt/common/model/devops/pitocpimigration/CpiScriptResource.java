package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.Data;

/**
 * The CPI script collection chosen to replace a PI archive program during migration.
 */
@Data
public class CpiScriptResource implements Serializable {

    /**
     * The three fields together point at one script in one collection.
     */
    private String scriptCollectionName;

    private String scriptGroupId;

    private String scriptName;
}
