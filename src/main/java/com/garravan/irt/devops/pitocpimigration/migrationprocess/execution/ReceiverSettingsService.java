/*
 * Builds the per-receiver and per-interface migration settings from the outbound processing of an
 * integrated configuration, carrying over the choices the user made in an earlier check. It also
 * converts those settings into the projection configs of the transport model.
 * getReceiverSettingsList groups the interfaces under their receiver by name.
 * receiverSettingsListToReceiverProjectionConfigs then flattens the exclusion flags for the
 * projection.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * The receivers and receiver interfaces of an integrated configuration as the user includes,
 * excludes and conditions them for the migration.
 */
@Slf4j
@Service
public class ReceiverSettingsService {

    /**
     * Receivers and interfaces are read from the configuration; after the initial check the
     * choices the user made for them (exclusion, conditions, mapping, iFlow data) are kept.
     * Receivers are named by their CommunicationComponentID, interfaces by their DesignObjectID.
     */
    public List<ReceiverSettings> getReceiverSettingsList(
        IntegratedConfiguration750 integratedConfiguration,
        List<ReceiverSettings> existingReceiverSettingsList,
        boolean initialCheck,
        ProfileType profileType
    ) {
        log.debug("#getReceiverSettingsList: profileType = {}, initialCheck = {}", profileType, initialCheck);
        Map<String, ReceiverSettings> existing = new LinkedHashMap<>();
        // On an initial check, the earlier settings are ignored, so all choices start from their
        // defaults. If the earlier list has the same service name twice, the last entry wins.
        if (!initialCheck && existingReceiverSettingsList != null) {
            existingReceiverSettingsList.forEach(receiverSettings -> existing.put(receiverSettings.getServiceName(), receiverSettings));
        }
        Map<String, ReceiverSettings> receiverSettingsMap = new LinkedHashMap<>();
        // Entries are taken in configuration order. For example, R1/I1, R1/I2, R2/I1 give two
        // receivers: R1 with [I1, I2] and R2 with [I1].
        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            String serviceName = outboundProcessing.getReceiver().toString();
            ReceiverSettings existingReceiverSettings = existing.get(serviceName);
            // computeIfAbsent creates each receiver once, so its exclusion and condition are
            // copied only from its first entry in the configuration.
            ReceiverSettings receiverSettings = receiverSettingsMap.computeIfAbsent(serviceName, name -> {
                ReceiverSettings newReceiverSettings = new ReceiverSettings();
                newReceiverSettings.setServiceName(name);
                if (existingReceiverSettings != null) {
                    newReceiverSettings.setExcluded(existingReceiverSettings.isExcluded());
                    newReceiverSettings.setConditionAsString(existingReceiverSettings.getConditionAsString());
                }
                return newReceiverSettings;
            });
            String interfaceName = outboundProcessing.getReceiverInterface().toString();
            // If an interface is listed twice for one receiver, only its first occurrence is kept.
            if (receiverSettings.getInterfaceSettingsList().stream().anyMatch(interfaceSettings -> interfaceName.equals(interfaceSettings.getName()))) {
                continue;
            }
            InterfaceSettings interfaceSettings = new InterfaceSettings();
            interfaceSettings.setName(interfaceName);
            // Earlier interface choices are matched by interface name within the same receiver
            // only.
            if (existingReceiverSettings != null) {
                existingReceiverSettings.getInterfaceSettingsList().stream()
                    .filter(existingInterfaceSettings -> interfaceName.equals(existingInterfaceSettings.getName()))
                    .findFirst()
                    .ifPresent(existingInterfaceSettings -> {
                        interfaceSettings.setExcluded(existingInterfaceSettings.isExcluded());
                        interfaceSettings.setCondition(existingInterfaceSettings.getCondition());
                        interfaceSettings.setMapping(existingInterfaceSettings.getMapping());
                        interfaceSettings.setIflowMigrationData(existingInterfaceSettings.getIflowMigrationData());
                    });
            }
            receiverSettings.getInterfaceSettingsList().add(interfaceSettings);
        }
        // Receivers and interfaces that are no longer in the configuration are dropped, and new
        // ones start with default settings.
        return new ArrayList<>(receiverSettingsMap.values());
    }

    public List<ReceiverProjectionConfig> receiverSettingsListToReceiverProjectionConfigs(List<ReceiverSettings> receiverSettingsList) {
        List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
        // A null list gives an empty result.
        for (ReceiverSettings receiverSettings : CollectionUtils.emptyIfNull(receiverSettingsList)) {
            ReceiverProjectionConfig receiverProjectionConfig = new ReceiverProjectionConfig();
            receiverProjectionConfig.setName(receiverSettings.getServiceName());
            receiverProjectionConfig.setExcluded(receiverSettings.isExcluded());
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                InterfaceProjectionConfig interfaceProjectionConfig = new InterfaceProjectionConfig();
                interfaceProjectionConfig.setName(interfaceSettings.getName());
                interfaceProjectionConfig.setMapping(interfaceSettings.getMapping());
                // An excluded receiver also excludes every one of its interfaces, whatever the
                // flag on the interface says. Conditions and iFlow data are not copied into the
                // projection.
                interfaceProjectionConfig.setExcluded(receiverSettings.isExcluded() || interfaceSettings.isExcluded());
                receiverProjectionConfig.getInterfaceProjectionConfigs().add(interfaceProjectionConfig);
            }
            receiverProjectionConfigs.add(receiverProjectionConfig);
        }
        return receiverProjectionConfigs;
    }
}
