/*
 * Holds what the user typed into the tracked objects list for one organization. wrapParams turns
 * the name, displayed name, component and version texts into LIKE patterns. changeBy is handled
 * instead by initMappedSapUserNames, which turns it into the list of SAP user names whose program
 * user name contains it. Sorting is limited to the eight listed columns.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * What the user typed into the tracked objects list. Text fields are matched with LIKE after
 * wrapParams.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TrackedObjectFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of(
        "NAME", "DISPLAYED_NAME", "SWC_NAME", "OBJECT_TYPE", "REGISTRY_TYPE", "VERSION", "CHANGE_BY", "LAST_CHANGE_DATE"
    );

    private String name;
    private String displayedName;
    private String swcName;
    private String version;
    private String changeBy;
    private Date fromLastChangeDate;
    private Date toLastChangeDate;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> trackedObjectTypes;

    /**
     * The SAP users whose program user name matches changeBy; objects store the SAP user.
     */
    private List<String> mappedSapUserNames;

    public TrackedObjectFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Unlike the other filters this constructor is public, so it can be called directly as well as
     * through builder(String); it leaves the date range and mappedSapUserNames null.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public TrackedObjectFilter(
        String organizationId,
        String name,
        String displayedName,
        String swcName,
        String version,
        String changeBy,
        List<RegistryType> registryTypes,
        List<TrackedObjectType> trackedObjectTypes
    ) {
        super(organizationId);
        this.name = name;
        this.displayedName = displayedName;
        this.swcName = swcName;
        this.version = version;
        this.changeBy = changeBy;
        this.registryTypes = registryTypes;
        this.trackedObjectTypes = trackedObjectTypes;
    }

    public static TrackedObjectFilterBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * changeBy is not wrapped, because initMappedSapUserNames tests it with String.contains, where
     * a "%" would count as a literal character.
     */
    public void wrapParams() {
        name = wrapForLike(name);
        displayedName = wrapForLike(displayedName);
        swcName = wrapForLike(swcName);
        version = wrapForLike(version);
    }

    /**
     * Users filter by the name they see, which for mapped SAP users is the program user's name.
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // A null or blank changeBy sets the list to null, not empty, and clears any result of an
        // earlier call.
        if (StringUtils.isBlank(changeBy)) {
            mappedSapUserNames = null;
            return;
        }
        // Locale.ROOT keeps the lower-casing the same under any default locale; for example, " Ann
        // " becomes "ann", which is contained in a program user name "Joanna".
        String expected = changeBy.trim().toLowerCase(Locale.ROOT);
        List<String> sapUserNames = new ArrayList<>();
        sapUserNameToIrtUserName.forEach((sapUserName, irtUserName) -> {
            // Null program user names are skipped. When nothing matches, the result is an empty
            // list, unlike the null set for a blank changeBy.
            if (irtUserName != null && irtUserName.toLowerCase(Locale.ROOT).contains(expected)) {
                sapUserNames.add(sapUserName);
            }
        });
        mappedSapUserNames = sapUserNames;
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}
