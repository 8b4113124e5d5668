/*
 * Removes outbound processing entries from an integrated configuration, according to per-receiver
 * projection settings. Excluded receivers go into one set by name. For receivers that are kept,
 * each excluded interface goes into a second set as the receiver name, a bar, and the interface
 * name. The outbound processing list of the 750 variant is used when it is present, otherwise that
 * of the plain configuration, and the list is changed in place.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Projects an integrated configuration onto the receivers and receiver interfaces the user kept:
 * the outbound processing of an excluded receiver, or of an excluded interface of a receiver, is
 * removed from the configuration. Receivers are named by the full CommunicationComponentID and
 * interfaces by the full DesignObjectID ("|"-joined keys), as TransportValidator names them.
 */
@Slf4j
@Service
public class ReceiversAndInterfacesProjectionService {

    public void excludeReceiversAndInterfaces(CommonIntegratedConfiguration integratedConfiguration, List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        // A null or empty config list leaves the configuration untouched.
        if (CollectionUtils.isEmpty(receiverProjectionConfigs)) {
            return;
        }
        Set<String> excludedReceivers = new HashSet<>();
        Set<String> excludedInterfaces = new HashSet<>();
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            // An excluded receiver drops all of its entries, so its interface settings are not
            // read.
            if (receiverProjectionConfig.isExcluded()) {
                excludedReceivers.add(receiverProjectionConfig.getName());
                continue;
            }
            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                if (interfaceProjectionConfig.isExcluded()) {
                    excludedInterfaces.add(receiverProjectionConfig.getName() + "|" + interfaceProjectionConfig.getName());
                }
            }
        }
        List<OutboundProcessing> outboundProcessing = integratedConfiguration.getIntegratedConfiguration750() != null
            ? integratedConfiguration.getIntegratedConfiguration750().getOutboundProcessing()
            : integratedConfiguration.getIntegratedConfiguration().getOutboundProcessing();
        int sizeBefore = outboundProcessing.size();
        outboundProcessing.removeIf(processing -> {
            // A missing receiver or interface is null here and an empty string in the key. For
            // example, receiver R with no interface gives the key R|, which matches only an
            // excluded interface of R with an empty name.
            String receiver = processing.getReceiver() != null ? processing.getReceiver().toString() : null;
            String receiverInterface = processing.getReceiverInterface() != null ? processing.getReceiverInterface().toString() : null;
            return excludedReceivers.contains(receiver)
                || excludedInterfaces.contains(Objects.toString(receiver, "") + "|" + Objects.toString(receiverInterface, ""));
        });
        // The difference in list size is the number of entries removed.
        log.debug("{} outbound processing entries were excluded", sizeBefore - outboundProcessing.size());
    }
}
