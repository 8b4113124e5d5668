/*
 * Builds Groovy scripts that replace file content conversion for CSV channels of an integrated
 * configuration. getFileContentConverterData picks the inbound channel (sender direction) and each
 * outbound channel (receiver direction) that the profile allows. addScript keeps only FileCSV
 * channels. If a shared artifact is registered under the generated file name, that script is
 * reused; otherwise a template is filled from the channel's xml.* attributes. Sender scripts build
 * XML records from CSV lines, and receiver scripts join record children into delimited lines.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnBuilder;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the scripts that replace the file content conversion (CSV to XML and back) of PI file
 * channels, from the recordset parameters of the channel.
 */
public class FileContentConverterGenerator {

    /**
     * Message protocol value that marks a channel as one using CSV file content conversion.
     */
    public static final String FILE_CSV_PROTOCOL = "FileCSV";

    /**
     * Placeholders: %1$s is the channel id (used only in the script comment), %2$s the root
     * element, %3$s the record name, %4$s a comma list of field names, and %5$s the separator,
     * already escaped for a single-quoted Groovy string. Blank lines are skipped, and split with
     * limit -1 keeps trailing empty fields. Missing values become empty elements: with fields
     * 'a,b', the line 'x' gives an a element holding x and an empty b element.
     */
    private static final String SENDER_SCRIPT = """
        import com.sap.gateway.ip.core.customdev.util.Message
        import groovy.xml.MarkupBuilder

        // File content conversion of the PI channel %1$s: CSV rows of '%3$s' become XML records.
        def Message processData(Message message) {
            def fieldNames = '%4$s'.split(',')*.trim()
            def writer = new StringWriter()
            new MarkupBuilder(writer).'%2$s' {
                message.getBody(String).readLines().findAll { it }.each { line ->
                    def values = line.split(java.util.regex.Pattern.quote('%5$s'), -1)
                    '%3$s' {
                        fieldNames.eachWithIndex { field, i -> "$field"(i < values.size() ? values[i] : '') }
                    }
                }
            }
            message.setBody(writer.toString())
            return message
        }
        """;

    /**
     * Uses only %1$s, %3$s and %5$s; document and field names are ignored. Records are found at
     * any depth with '**', and each record's child texts are joined by the separator. The doubled
     * backslash leaves a Groovy newline escape in the script, so rows end up on separate lines.
     */
    private static final String RECEIVER_SCRIPT = """
        import com.sap.gateway.ip.core.customdev.util.Message

        // File content conversion of the PI channel %1$s: XML records '%3$s' become CSV rows.
        def Message processData(Message message) {
            def root = new groovy.xml.XmlSlurper().parseText(message.getBody(String))
            def rows = root.'**'.findAll { it.name() == '%3$s' }.collect { record ->
                record.children().collect { it.text() }.join('%5$s')
            }
            message.setBody(rows.join('\\n'))
            return message
        }
        """;

    /**
     * Null channel data counts as not CSV, so a channel missing from the channels map is silently
     * skipped.
     */
    public static boolean isFileCsv(ChannelData channelData) {
        return channelData != null && FILE_CSV_PROTOCOL.equals(channelData.getCommunicationChannel().getMessageProtocol());
    }

    public static String buildScriptFileName(CommunicationChannelID channelId, CommunicationChannelDirection direction) {
        // The direction comes first, so the sender and receiver scripts of one channel get
        // different names, such as FCC_SENDER_ followed by the normalized id and .groovy. The same
        // name is the key for the shared artifact lookup.
        return String.format("FCC_%s_%s.groovy", direction.name(), MigrationUtils.normalizeName(channelId.toString()));
    }

    public FileContentConverterData getFileContentConverterData(
        ConversionInputData conversionInputData,
        ProfileType profileType,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        FileContentConverterData fileContentConverterData = new FileContentConverterData();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        Map<CommunicationChannelID, ChannelData> channelsMap = conversionInputData.getChannelsMap();
        // The sender side is skipped for PIPELINE_OUTBOUND and when the configuration has no
        // inbound processing.
        if (profileType != ProfileType.PIPELINE_OUTBOUND && integratedConfiguration.getInboundProcessing() != null) {
            addScript(fileContentConverterData, channelsMap.get(integratedConfiguration.getInboundProcessing().getCommunicationChannel()),
                CommunicationChannelDirection.SENDER, sharedArtifactRegistry);
        }
        // The receiver side is skipped for PIPELINE_INBOUND and PIPELINE_INBOUND_CONVERSION. Every
        // other profile, including null, handles every outbound channel, and a null profile also
        // passes the sender check above.
        if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
                addScript(fileContentConverterData, channelsMap.get(outboundProcessing.getCommunicationChannel()),
                    CommunicationChannelDirection.RECEIVER, sharedArtifactRegistry);
            }
        }
        return fileContentConverterData;
    }

    private void addScript(
        FileContentConverterData fileContentConverterData,
        ChannelData channelData,
        CommunicationChannelDirection direction,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        if (!isFileCsv(channelData)) {
            return;
        }
        CommunicationChannelID channelId = channelData.getCommunicationChannel().getCommunicationChannelID();
        String fileName = buildScriptFileName(channelId, direction);
        // A registered shared script takes precedence; its bytes are read as UTF-8, and no
        // template is applied.
        byte[] sharedScript = sharedArtifactRegistry.matchWithSharedArtifact(fileName, TrackedObjectType.SCRIPT);
        if (sharedScript != null) {
            fileContentConverterData.getGroovyScriptDataList().add(
                new FileContentConverterData.GroovyScriptData(fileName, new String(sharedScript, StandardCharsets.UTF_8))
            );
            return;
        }
        Map<String, String> attributes = BpmnBuilder.readChannelAttributes(channelData);
        // Only the text before the first comma is used, trimmed: 'Item,1' gives Item. Without the
        // attribute, the record is named Row.
        String recordset = attributes.getOrDefault("xml.recordsetStructure", "Row").split(",")[0].trim();
        // Field names and separator are looked up under the recordset name, such as
        // xml.Item.fieldNames. The defaults are root Document, no field names and a comma
        // separator.
        String content = String.format(
            direction == CommunicationChannelDirection.SENDER ? SENDER_SCRIPT : RECEIVER_SCRIPT,
            channelId,
            attributes.getOrDefault("xml.documentName", "Document"),
            recordset,
            attributes.getOrDefault("xml." + recordset + ".fieldNames", ""),
            toGroovyLiteral(attributes.getOrDefault("xml." + recordset + ".fieldSeparator", ","))
        );
        fileContentConverterData.getGroovyScriptDataList().add(new FileContentConverterData.GroovyScriptData(fileName, content));
    }

    private static String toGroovyLiteral(String value) {
        StringBuilder literal = new StringBuilder();
        Matcher matcher = Pattern.compile("'0x([0-9A-Fa-f]{1,4})'").matcher(value);
        // end marks where the previous token stopped, so the plain text between tokens is escaped
        // and copied in order.
        int end = 0;
        while (matcher.find()) {
            // Backslashes are doubled before quotes are escaped; in the reverse order, the
            // backslashes added for quotes would be doubled too.
            literal.append(value.substring(end, matcher.start()).replace("\\", "\\\\").replace("'", "\\'"))
                .append(String.format("\\u%04x", Integer.parseInt(matcher.group(1), 16)));
            end = matcher.end();
        }
        // The text after the last token, or the whole value when nothing matched, is escaped the
        // same way.
        return literal.append(value.substring(end).replace("\\", "\\\\").replace("'", "\\'")).toString();
    }
}
