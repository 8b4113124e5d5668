/*
 * Request of a migration check, held by MigrationCheckProcessContext for the whole check. Its
 * lists and options start non-null; initProfileTypeIfNull fills a missing profile type with
 * POINT_TO_POINT, and getFirstIflowMigrationData derives one iFlow entry from the name prefixes
 * when the list is empty.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MigrationCheckRequest extends AbstractProcessRequest {

    private String piIntegrationObjectId;

    private String cpiAgentId;

    private String packageName;

    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    private boolean initialCheck;

    private boolean useBatchSqlSession;

    /**
     * Deserialization or the setter can replace this with null, which initProfileTypeIfNull
     * repairs.
     */
    private MigrationOptions migrationOptions = new MigrationOptions();

    private List<CpiResource> cpiResources = new ArrayList<>();

    private List<ReceiverSettings> receiverSettingsList = new ArrayList<>();

    private List<IFlowMigrationData> inboundIflowMigrationDataList = new ArrayList<>();

    private List<XsltKeyWithFilePath> xsltKeysWithFilePath = new ArrayList<>();

    public void initProfileTypeIfNull() {
        // Recreated first, so the profile type check below never dereferences null.
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        if (migrationOptions.getProfileType() == null) {
            migrationOptions.setProfileType(ProfileType.POINT_TO_POINT);
        }
    }

    /**
     * Outside the pipeline profile the request describes one iFlow; it is made from the name
     * prefixes when the client sent none.
     */
    @JsonIgnore
    public IFlowMigrationData getFirstIflowMigrationData() {
        // The getter adds to the list, so later calls return the same entry; @JsonIgnore keeps
        // Jackson from calling it and adding an entry during serialization.
        if (inboundIflowMigrationDataList.isEmpty()) {
            IFlowMigrationData iflowMigrationData = new IFlowMigrationData();
            iflowMigrationData.setIflowTechnicalName(iflowTechnicalNamePrefix);
            iflowMigrationData.setIflowDisplayedName(iflowDisplayedNamePrefix);
            // The endpoint path is the technical prefix with a leading slash, e.g. prefix Orders
            // gives /Orders.
            iflowMigrationData.setUrl("/" + iflowTechnicalNamePrefix);
            // The request's own options instance is shared, so a change made through either
            // reference is seen through both.
            iflowMigrationData.setMigrationOptions(migrationOptions);
            inboundIflowMigrationDataList.add(iflowMigrationData);
        }
        return inboundIflowMigrationDataList.get(0);
    }

    /**
     * A channel mapping template chosen by the user for one channel direction and adapter type.
     */
    @Getter
    @Setter
    @ToString
    public static class XsltKeyWithFilePath implements Serializable {

        private XsltKey xsltKey;

        private String filePath;

        private String migrationTemplateId;
    }
}
