/*
 * Prepares the pipeline profile's iFlow entries inside a migration check request by changing the
 * request's own lists and settings objects. Inbound handling adds an entry for each of the inbound
 * and inbound conversion profile types that the request lacks. Outbound handling gives each
 * interface of each receiver its own entry, reusing one that already exists, and refreshes that
 * entry's exclusion flag and receiver projection on every call. regenerateNames recomputes names
 * and URLs of existing entries from new prefixes. New entries get a deep copy of the request's
 * migration options with the profile type switched, which name then reads to pick the kind.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.RegenerateNamesRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.RegenerateNamesResponse;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.stereotype.Service;

/**
 * The iFlows of the pipeline profile: an inbound iFlow that hands messages to the pipeline, an
 * inbound conversion iFlow for file content conversion, and one outbound iFlow per receiver
 * interface, each projected onto its receiver and interface. Names and URLs are made of the
 * prefixes, the receiver and the interface.
 */
@Service
public class PipelineAllProfileService {

    public void handlePipelineInboundIflows(MigrationCheckRequest migrationCheckRequest) {
        List<IFlowMigrationData> inboundIflows = migrationCheckRequest.getInboundIflowMigrationDataList();
        // The two inbound profile types are checked separately, so a request that already has one
        // of them gets only the other.
        for (ProfileType profileType : List.of(ProfileType.PIPELINE_INBOUND, ProfileType.PIPELINE_INBOUND_CONVERSION)) {
            // An entry without migration options never counts as present.
            boolean present = inboundIflows.stream().anyMatch(iflow -> iflow.getMigrationOptions() != null
                && iflow.getMigrationOptions().getProfileType() == profileType);
            if (!present) {
                IFlowMigrationData iflowMigrationData = new IFlowMigrationData();
                iflowMigrationData.setMigrationOptions(pipelineOptions(migrationCheckRequest.getMigrationOptions(), profileType));
                // Options are set before naming because name reads the profile type from them;
                // inbound entries have no receiver or interface part.
                name(iflowMigrationData, migrationCheckRequest.getIflowTechnicalNamePrefix(), migrationCheckRequest.getIflowDisplayedNamePrefix(), null, null);
                // The entry is appended to the request's own list, so the caller sees it without a
                // return value.
                inboundIflows.add(iflowMigrationData);
            }
        }
    }

    public void distributeProjectionConfigsForPipelineOutboundIflows(MigrationCheckRequest migrationCheckRequest, List<ReceiverSettings> receiverSettingsList) {
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                IFlowMigrationData iflowMigrationData = interfaceSettings.getIflowMigrationData();
                // An existing entry is kept as is, including any names the user changed; only a
                // missing one is created and named.
                if (iflowMigrationData == null) {
                    iflowMigrationData = new IFlowMigrationData();
                    iflowMigrationData.setMigrationOptions(pipelineOptions(migrationCheckRequest.getMigrationOptions(), ProfileType.PIPELINE_OUTBOUND));
                    name(iflowMigrationData, migrationCheckRequest.getIflowTechnicalNamePrefix(), migrationCheckRequest.getIflowDisplayedNamePrefix(),
                        receiverSettings.getServiceName(), interfaceSettings.getName());
                    interfaceSettings.setIflowMigrationData(iflowMigrationData);
                }
                // Recomputed on every call: an interface's iFlow is excluded when either the
                // interface or its receiver is excluded.
                iflowMigrationData.setExcluded(receiverSettings.isExcluded() || interfaceSettings.isExcluded());
                // The projection is rebuilt each time from the full receiver list, so it follows
                // the current settings.
                iflowMigrationData.setReceiverProjectionConfigs(projectOnto(receiverSettingsList, receiverSettings, interfaceSettings));
            }
        }
    }

    public RegenerateNamesResponse regenerateNames(RegenerateNamesRequest regenerateNamesRequest) {
        String technicalPrefix = regenerateNamesRequest.getIflowTechnicalNamePrefix();
        String displayedPrefix = regenerateNamesRequest.getIflowDisplayedNamePrefix();
        // Inbound entries are renamed without any receiver or interface part.
        for (IFlowMigrationData iflowMigrationData : regenerateNamesRequest.getInboundIflowMigrationDataList()) {
            name(iflowMigrationData, technicalPrefix, displayedPrefix, null, null);
        }
        for (ReceiverSettings receiverSettings : regenerateNamesRequest.getReceiverSettingsList()) {
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                // Interfaces that never received iFlow data are left without it; only existing
                // entries are renamed.
                if (interfaceSettings.getIflowMigrationData() != null) {
                    name(interfaceSettings.getIflowMigrationData(), technicalPrefix, displayedPrefix, receiverSettings.getServiceName(), interfaceSettings.getName());
                }
            }
        }
        // The response carries the request's own lists, which now hold the new names and URLs.
        return new RegenerateNamesResponse(regenerateNamesRequest.getInboundIflowMigrationDataList(), regenerateNamesRequest.getReceiverSettingsList());
    }

    /**
     * E.g. prefix "PO", receiver "|BS_SHOP" and interface "SI_Order|urn:x|" give the outbound
     * iFlow "PO_Outbound_BS_SHOP_SI_Order" at "/PO/outbound/BS_SHOP/SI_Order".
     */
    private static void name(IFlowMigrationData iflowMigrationData, String technicalPrefix, String displayedPrefix, String receiver, String interfaceName) {
        // Requires migration options with a profile type set; every type other than the two
        // inbound ones is named as Outbound.
        ProfileType profileType = iflowMigrationData.getMigrationOptions().getProfileType();
        String kind = switch (profileType) {
            case PIPELINE_INBOUND -> "Inbound";
            case PIPELINE_INBOUND_CONVERSION -> "InboundConversion";
            default -> "Outbound";
        };
        String technicalName = technicalPrefix + "_" + kind;
        String displayedName = displayedPrefix + " " + kind;
        // The URL uses the kind in lower case, e.g. /PO/inboundconversion for the inbound
        // conversion iFlow.
        String url = "/" + technicalPrefix + "/" + kind.toLowerCase();
        // Only outbound entries pass a receiver; the interface name is cut to its first part
        // before it is normalized.
        if (receiver != null) {
            String receiverAndInterface = MigrationUtils.normalizeName(receiver) + "_" + MigrationUtils.normalizeName(MigrationUtils.getFirstPartOfString(interfaceName));
            technicalName += "_" + receiverAndInterface;
            displayedName += " " + receiverAndInterface;
            url += "/" + MigrationUtils.normalizeName(receiver) + "/" + MigrationUtils.normalizeName(MigrationUtils.getFirstPartOfString(interfaceName));
        }
        // Only the technical name is normalized as a whole; the displayed name keeps the prefix
        // and spaces as given.
        iflowMigrationData.setIflowTechnicalName(MigrationUtils.normalizeName(technicalName));
        iflowMigrationData.setIflowDisplayedName(displayedName);
        iflowMigrationData.setUrl(url);
    }

    private static MigrationOptions pipelineOptions(MigrationOptions migrationOptions, ProfileType profileType) {
        // SerializationUtils.clone copies deeply by serializing, so setting the profile type
        // leaves the request's own options untouched; MigrationOptions must therefore be
        // serializable.
        MigrationOptions options = SerializationUtils.clone(migrationOptions);
        options.setProfileType(profileType);
        return options;
    }

    /**
     * Every receiver and interface but the given one is excluded.
     */
    private static List<ReceiverProjectionConfig> projectOnto(
        List<ReceiverSettings> receiverSettingsList,
        ReceiverSettings includedReceiver,
        InterfaceSettings includedInterface
    ) {
        // Every receiver in the list appears in the projection, each with all its interfaces and
        // their mappings.
        return receiverSettingsList.stream().map(receiverSettings -> {
            ReceiverProjectionConfig receiverProjectionConfig = new ReceiverProjectionConfig();
            receiverProjectionConfig.setName(receiverSettings.getServiceName());
            // Compared by reference, so only the very settings objects passed in count as
            // included, never equal copies.
            receiverProjectionConfig.setExcluded(receiverSettings != includedReceiver);
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                InterfaceProjectionConfig interfaceProjectionConfig = new InterfaceProjectionConfig();
                interfaceProjectionConfig.setName(interfaceSettings.getName());
                interfaceProjectionConfig.setMapping(interfaceSettings.getMapping());
                interfaceProjectionConfig.setExcluded(interfaceSettings != includedInterface);
                // Relies on getInterfaceProjectionConfigs returning a list that accepts additions.
                receiverProjectionConfig.getInterfaceProjectionConfigs().add(interfaceProjectionConfig);
            }
            return receiverProjectionConfig;
        }).toList();
    }
}
