/*
 * Plain JUnit tests, with no Spring context, of the PI-to-Cloud-Integration conversion run fully
 * in memory. inputData builds one integrated configuration with a sender channel on the inbound
 * side and a receiver channel on the outbound side. ConversionProcessor turns it into a
 * main-process result, GraphToBpmnConverter renders that result as BPMN XML, and BundledModelUtils
 * packs the XML into the iFlow template zip from the classpath. The tests unzip the bundle and
 * inspect its iFlow model, parameters file and manifest. They also check the BPMN text for a
 * custom script call and expect a failure when a referenced channel is absent.
 */
package com.garravan.irt.devops;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The conversion of a PI integrated configuration into a Cloud Integration iFlow bundle, joined as
 * MigrationService.convertAndGetMigrationResult joins it: conversion processor, BPMN converter,
 * bundled model on the shipped iFlow template.
 */
class PiToCpiConversionTest {

    /**
     * inputData always references both ids, sender on inbound and receiver on outbound, so any
     * channel map passed in must hold both or conversion has no channel to link.
     */
    private static final CommunicationChannelID SENDER_CHANNEL = new CommunicationChannelID("", "BS_Shop", "SOAP_Sender");
    private static final CommunicationChannelID RECEIVER_CHANNEL = new CommunicationChannelID("", "BS_Erp", "SOAP_Receiver");

    @Test
    void convertsAnIntegratedConfigurationIntoAnIFlowBundleWithItsAdapters() throws IOException {
        // The sender payload is an empty Channel element, and the receiver carries one
        // adapter-specific attribute named address.
        ConversionInputData input = inputData(Map.of(
            SENDER_CHANNEL, channel(SENDER_CHANNEL, "SOAP", "<Channel/>"),
            RECEIVER_CHANNEL, channel(RECEIVER_CHANNEL, "SOAP", """
                <Channel><AdapterSpecificAttribute><Name>address</Name><Value>https://erp.example/orders</Value></AdapterSpecificAttribute></Channel>""")
        ));

        // Result objects pass straight from one stage to the next: the conversion result feeds the
        // BPMN converter, and the BPMN XML feeds the bundle builder.
        MainProcessConversionResult conversionResult = ConversionProcessor.build().convert(input);
        String bpmnXml = new GraphToBpmnConverter(input.getMigrationOptions(), input.getXsltMap())
            .convert(conversionResult, null).getBpmnXmlCpiIflow();
        // The iFlow id "Orders_Shop_to_Erp" fixes the .iflw entry path checked below and the
        // manifest's Bundle-SymbolicName. The script collection names come from the conversion
        // result, which is empty for plain channels.
        byte[] bundle = BundledModelUtils.buildBundledModel(
            new ClassPathResource("pitocpimigration/iflow-template.zip").getInputStream().readAllBytes(),
            bpmnXml.getBytes(StandardCharsets.UTF_8), "Orders_Shop_to_Erp", "Orders Shop to Erp",
            input.getMigrationOptions(), conversionResult.getIflowExternalProperties(), List.of(), null,
            conversionResult.getLinkedScriptCollectionNames(), Collections.emptyList()
        );

        Map<String, byte[]> entries = unzip(bundle);
        // The entry path is built from the iFlow id passed to buildBundledModel.
        byte[] iflow = entries.get("src/main/resources/scenarioflows/integrationflow/Orders_Shop_to_Erp.iflw");
        assertThat(iflow).isNotNull();
        ParsedIFlowData parsed = IFlowModelParser.parseIFlow(iflow, "Orders_Shop_to_Erp");
        assertThat(parsed.getSenderMetadataList()).singleElement().satisfies(sender -> {
            assertThat(sender.getComponentType()).isEqualTo("SOAP");
            // The sender URL comes from the IFlowParameters set in inputData, not from the sender
            // channel payload, which is empty.
            assertThat(sender.getUrl()).isEqualTo("/shop/orders");
        });
        // The receiver URL is a {{..._address}} placeholder, not the literal address. In the
        // parameters file the address colon appears as \: the way the java.util.Properties text
        // format escapes it, which the next check expects.
        assertThat(parsed.getReceiverMetadataList()).singleElement().satisfies(receiver -> {
            assertThat(receiver.getComponentType()).isEqualTo("SOAP");
            assertThat(receiver.getUrl()).startsWith("{{").endsWith("_address}}");
        });
        // The PI channel attribute becomes an externalized parameter of the iFlow.
        assertThat(new String(entries.get("src/main/resources/parameters.prop"), StandardCharsets.UTF_8))
            .contains("https\\://erp.example/orders");
        // The bundle's OSGi symbolic name equals the iFlow id.
        assertThat(new String(entries.get("META-INF/MANIFEST.MF"), StandardCharsets.UTF_8))
            .contains("Bundle-SymbolicName: Orders_Shop_to_Erp");
    }

    @Test
    void refusesAnIntegratedConfigurationWhoseChannelIsNotLinked() {
        // Only the sender channel is supplied, so the receiver channel referenced by the outbound
        // processing is missing and its id appears in the exception message.
        ConversionInputData input = inputData(Map.of(SENDER_CHANNEL, channel(SENDER_CHANNEL, "SOAP", "<Channel/>")));

        assertThatThrownBy(() -> ConversionProcessor.build().convert(input))
            .isInstanceOf(MissingLinkException.class)
            .hasMessageContaining(RECEIVER_CHANNEL.toString());
    }

    @Test
    void callsTheCustomScriptThatReplacesAJavaMappingFromItsScriptCollection() {
        ConversionInputData input = inputData(Map.of(
            SENDER_CHANNEL, channel(SENDER_CHANNEL, "SOAP", "<Channel/>"), RECEIVER_CHANNEL, channel(RECEIVER_CHANNEL, "SOAP", "<Channel/>")
        ));
        // An operation mapping whose request step is a JAVA mapping named OrdersMapping, targeting
        // SI_Orders_In.
        OperationMappingEntity operationMapping = new OperationMappingEntity("""
            <OperationMapping><MappingID><Name>OM_Orders</Name><Namespace>urn:erp</Namespace></MappingID>
            <TargetOperation><Name>SI_Orders_In</Name><Namespace>urn:erp</Namespace></TargetOperation>
            <RequestMapping><MappingStep><Type>JAVA</Type><Name>OrdersMapping</Name></MappingStep></RequestMapping></OperationMapping>"""
            .getBytes(StandardCharsets.UTF_8));
        // The archive program's name is also the key under which the custom script is registered
        // below.
        TrackedObject archiveProgram = new TrackedObject();
        archiveProgram.setObjectType(TrackedObjectType.ARCHIVE_PROGRAM);
        archiveProgram.setName("com/shop/OrdersMapping.class|OrdersArchive|urn:erp");
        TrackedObject operationMappingTrackedObject = new TrackedObject();
        operationMappingTrackedObject.getChildObjects().add(archiveProgram);
        // The enricher receives a tracked object whose only child is the archive program, and it
        // runs before the mapping is put into the input map.
        new OperationMappingEnricher(operationMapping, new MigrationLogData(), operationMappingTrackedObject, false).enrich();
        input.getOperationMappingEntityMap().put(operationMapping.getId(), operationMapping);
        CpiScriptResource customScript = new CpiScriptResource();
        customScript.setScriptCollectionName("Shop_Scripts");
        customScript.setScriptName("mapOrders.groovy");
        input.getArchiveProgramNameToCpiScriptResourceMap().put(archiveProgram.getName(), customScript);

        MainProcessConversionResult conversionResult = ConversionProcessor.build().convert(input);
        String bpmnXml = new GraphToBpmnConverter(input.getMigrationOptions(), input.getXsltMap())
            .convert(conversionResult, null).getBpmnXmlCpiIflow();

        // Whitespace between tags is removed so the key and value pairs match whatever indentation
        // the converter writes. The step must name the collection Shop_Scripts and the script
        // mapOrders.groovy.
        assertThat(bpmnXml.replaceAll(">\\s+<", "><")).contains("<key>scriptBundleId</key><value>Shop_Scripts</value>", "<key>script</key><value>mapOrders.groovy</value>");
        // Only the collection of the replacing script is reported, once.
        assertThat(conversionResult.getLinkedScriptCollectionNames()).containsExactly("Shop_Scripts");
    }

    @Test
    void keepsAChannelValueOutsideLatin1AsItsExternalizedParameter() throws IOException {
        // The address contains Cyrillic characters, which lie outside ISO 8859-1.
        ConversionInputData input = inputData(Map.of(
            SENDER_CHANNEL, channel(SENDER_CHANNEL, "SOAP", "<Channel/>"),
            RECEIVER_CHANNEL, channel(RECEIVER_CHANNEL, "SOAP", """
                <Channel><AdapterSpecificAttribute><Name>address</Name><Value>https://erp.example/заказы</Value></AdapterSpecificAttribute></Channel>""")
        ));

        // No script collections are linked here.
        Map<String, byte[]> entries = unzip(buildBundle(input, Set.of()));

        Properties parameters = new Properties();
        parameters.load(new ByteArrayInputStream(entries.get("src/main/resources/parameters.prop")));
        assertThat(parameters.values()).contains("https://erp.example/заказы");
    }

    @Test
    void listsEachLinkedScriptCollectionOnceWhenResourcesAreAddedToAnIFlowBundle() throws IOException {
        ConversionInputData input = inputData(Map.of(
            SENDER_CHANNEL, channel(SENDER_CHANNEL, "SOAP", "<Channel/>"), RECEIVER_CHANNEL, channel(RECEIVER_CHANNEL, "SOAP", "<Channel/>")
        ));
        // LinkedHashSet keeps the order Shop_Scripts, then Erp_Scripts.
        byte[] bundle = buildBundle(input, new LinkedHashSet<>(List.of("Shop_Scripts", "Erp_Scripts")));

        // Shop_Scripts is added again although the bundle already requires it. Require-Bundle must
        // still list it once and keep the original order.
        byte[] extended = BundledModelUtils.addResourcesAndReplaceBpmnModelIfNecessary(List.of(), Set.of("Shop_Scripts"), bundle, null);

        Manifest manifest = new Manifest(new ByteArrayInputStream(unzip(extended).get("META-INF/MANIFEST.MF")));
        assertThat(manifest.getMainAttributes().getValue("Require-Bundle")).isEqualTo("Shop_Scripts,Erp_Scripts");
    }

    /**
     * The same pipeline as the first test, except that the linked collection names come from the
     * caller instead of the conversion result.
     */
    private static byte[] buildBundle(ConversionInputData input, Set<String> linkedScriptCollectionNames) throws IOException {
        MainProcessConversionResult conversionResult = ConversionProcessor.build().convert(input);
        String bpmnXml = new GraphToBpmnConverter(input.getMigrationOptions(), input.getXsltMap())
            .convert(conversionResult, null).getBpmnXmlCpiIflow();
        return BundledModelUtils.buildBundledModel(
            new ClassPathResource("pitocpimigration/iflow-template.zip").getInputStream().readAllBytes(),
            bpmnXml.getBytes(StandardCharsets.UTF_8), "Orders_Shop_to_Erp", "Orders Shop to Erp",
            input.getMigrationOptions(), conversionResult.getIflowExternalProperties(), List.of(), null,
            linkedScriptCollectionNames, Collections.emptyList()
        );
    }

    /**
     * Builds a point-to-point configuration from sender component BS_Shop with interface
     * SI_Orders_Out to receiver BS_Erp with interface SI_Orders_In. The channel map is copied into
     * a HashMap, and the other maps start empty and mutable, so tests can add entries after
     * construction.
     */
    private static ConversionInputData inputData(Map<CommunicationChannelID, ChannelData> channels) {
        IntegratedConfiguration750 ico = new IntegratedConfiguration750();
        ico.setIntegratedConfigurationID(new MessageHeaderID("", "BS_Shop", "SI_Orders_Out", "urn:shop", "", ""));
        InboundProcessing inbound = new InboundProcessing();
        inbound.setCommunicationChannel(SENDER_CHANNEL);
        ico.setInboundProcessing(inbound);
        OutboundProcessing outbound = new OutboundProcessing();
        outbound.setReceiver(new CommunicationComponentID("", "BS_Erp"));
        outbound.setReceiverInterface(new DesignObjectID("SI_Orders_In", "urn:erp", null));
        outbound.setCommunicationChannel(RECEIVER_CHANNEL);
        ico.getOutboundProcessing().add(outbound);

        MigrationOptions options = new MigrationOptions();
        options.setProfileType(ProfileType.POINT_TO_POINT);
        ConversionInputData input = new ConversionInputData(ico, new HashMap<>(channels), new HashMap<>(), new HashMap<>(), new HashMap<>())
            .withMigrationOptions(options);
        // The third argument "/shop/orders" becomes the sender adapter URL asserted in the first
        // test.
        input.setIflowParameters(new IFlowParameters("Orders_Shop_to_Erp", "Orders Shop to Erp", "/shop/orders", "Shop", "Shop", ProfileType.POINT_TO_POINT));
        return input;
    }

    /**
     * The channel id and adapter type go on the channel object, while the adapter settings travel
     * as the UTF-8 payload bytes.
     */
    private static ChannelData channel(CommunicationChannelID id, String adapterType, String payload) {
        CommunicationChannel channel = new CommunicationChannel();
        channel.setCommunicationChannelID(id);
        channel.setAdapterType(adapterType);
        return ChannelData.of(channel, payload.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream reads only to the end of the current entry, so each
            // name maps to its own content. A repeated name would overwrite the earlier one.
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zipInputStream.readAllBytes());
            }
        }
        return entries;
    }
}
