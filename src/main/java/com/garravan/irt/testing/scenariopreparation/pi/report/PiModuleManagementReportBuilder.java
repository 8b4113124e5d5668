/*
 * Builds the module management CSV for a PRO-platform agent. The agent's non-deleted integration
 * objects, optionally limited to the requested ids, are searched, and the sender and receiver
 * channels from each object's PRO data are collected per channel name. One row per channel lists
 * its direction, adapter type, adapter engine and the titles of the objects using it. The result
 * carries a file name with the agent's system id and a timestamp, and the CSV encoded as UTF-8.
 */
package com.garravan.irt.testing.scenariopreparation.pi.report;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.scenariopreparation.pi.report.dto.BuildModuleManagementReportRequest;
import com.garravan.irt.testing.scenariopreparation.pi.report.dto.ModuleManagementReport;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * CSV report of the channels whose modules module management changes for a PI agent: one line per
 * channel with the integration objects that use it.
 */
@Service
@RequiredArgsConstructor
public class PiModuleManagementReportBuilder {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all calls; it formats in the
     * JVM's default time zone.
     */
    private static final FastDateFormat FILE_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    public ModuleManagementReport buildReport(BuildModuleManagementReportRequest request, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, false);
        // An agent of another platform gets the same not-found error as a missing one.
        if (agent == null || !Platform.PRO.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("PI agent %s wasn't found", request.getAgentId()));
        }
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setIntegrationObjectIds(request.getIntegrationObjectIds());
        searchCriteria.setDeleted(false);
        searchCriteria.setInitObjectData(true);

        // Insertion-ordered maps keep rows in the order channels are first met in the search
        // result.
        Map<String, ChannelInfo> nameToChannel = new LinkedHashMap<>();
        Map<String, Set<String>> channelNameToObjectTitles = new LinkedHashMap<>();
        for (IntegrationObject integrationObject : integrationObjectSearchService.searchByCriteria(searchCriteria, false)) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
            // Objects without PRO data contribute no channels.
            if (proIntegrationObjectData == null) {
                continue;
            }
            ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            // Sender first, then receivers; the set drops a channel listed twice for the same
            // object.
            Set<ChannelInfo> channels = new LinkedHashSet<>();
            if (additionalData.getSenderChannel() != null) {
                channels.add(additionalData.getSenderChannel());
            }
            channels.addAll(additionalData.getReceiverChannels());
            for (ChannelInfo channel : channels) {
                // For a name seen again, the first ChannelInfo keeps describing the row and later
                // ones only add their object's title.
                nameToChannel.putIfAbsent(channel.getName(), channel);
                channelNameToObjectTitles.computeIfAbsent(channel.getName(), name -> new LinkedHashSet<>()).add(integrationObject.getTitle());
            }
        }

        StringBuilder csv = new StringBuilder("Channel;Direction;Adapter Type;Adapter Engine;Integration Objects\n");
        for (Map.Entry<String, ChannelInfo> entry : nameToChannel.entrySet()) {
            ChannelInfo channel = entry.getValue();
            // Five fields per row, each escaped; a null direction, adapter type or engine becomes
            // an empty field, and object titles are joined with ", ".
            csv.append(escape(entry.getKey())).append(';')
                .append(escape(channel.getDirection() != null ? channel.getDirection().toString() : null)).append(';')
                .append(escape(channel.getAdapterType() != null ? channel.getAdapterType().getTitle() : null)).append(';')
                .append(escape(channel.getAdapterEngineName())).append(';')
                .append(escape(String.join(", ", channelNameToObjectTitles.get(entry.getKey()))))
                .append('\n');
        }
        String fileName = String.format("pi-module-management-report-%s-%s.csv", agent.getSystemId(), FILE_DATE_FORMAT.format(new Date()));
        return new ModuleManagementReport(fileName, csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fields with a semicolon, quote or newline are quoted and inner quotes doubled, e.g. a;b"c
     * becomes "a;b""c"; null becomes an empty field.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.contains(";") || value.contains("\"") || value.contains("\n")
            ? "\"" + value.replace("\"", "\"\"") + "\""
            : value;
    }
}
