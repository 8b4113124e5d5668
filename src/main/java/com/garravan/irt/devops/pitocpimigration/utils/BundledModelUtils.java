/*
 * Builds iFlow bundles as zip archives held in memory. Both public methods read every
 * non-directory entry into an insertion-ordered map keyed by path. They then change or add entries
 * and write the map back as a new zip. A later put to an existing path replaces its content but
 * keeps its position. buildBundledModel starts from a template bundle and renames it, while
 * addResourcesAndReplaceBpmnModelIfNecessary extends a bundle that was already built.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.util.Java8ManifestWriter;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes iFlow bundles: the template bundle with the iFlow's names, its BPMN model, externalized
 * parameters and converted resources.
 */
public final class BundledModelUtils {

    private static final String IFLOW_FOLDER = "src/main/resources/scenarioflows/integrationflow/";
    private static final String PARAMETERS_FILE = "src/main/resources/parameters.prop";
    private static final String PARAMETERS_DEFINITION_FILE = "src/main/resources/parameters.propdef";
    /**
     * This is the name the template bundle uses. It is passed to the manifest rewrite and replaced
     * in the name element of .project.
     */
    private static final String TEMPLATE_NAME = "IFlowTemplate";

    private BundledModelUtils() {
    }

    public static byte[] buildBundledModel(
        byte[] templateIFlowArchive,
        byte[] bpmnXml,
        String iflowTechnicalName,
        String iflowDisplayedName,
        MigrationOptions migrationOptions,
        Map<String, String> iflowExternalProperties,
        List<ResourceConversionResult> resourceConversionResults,
        FileContentConverterData fileContentConverterData,
        Set<String> linkedScriptCollectionNames,
        List<String> importPackages
    ) throws IOException {
        // The template must contain META-INF/MANIFEST.MF and .project. If either is missing, its
        // lookup returns null and the build fails with a NullPointerException.
        Map<String, byte[]> entries = readEntries(templateIFlowArchive);
        Manifest manifest = new Manifest(new ByteArrayInputStream(entries.get("META-INF/MANIFEST.MF")));
        CpiObjectModel.replacePartsOfCpiObjectInManifest(manifest, iflowTechnicalName, iflowDisplayedName, TEMPLATE_NAME);
        // The origin bundle attributes are set directly to the new names, overwriting any template
        // values.
        manifest.getMainAttributes().putValue("Origin-Bundle-Name", iflowDisplayedName);
        manifest.getMainAttributes().putValue("Origin-Bundle-SymbolicName", iflowTechnicalName);
        // Import packages and linked script collections are merged into the existing list, keeping
        // order and dropping duplicates. A null or empty collection leaves the attribute
        // untouched.
        addToManifestList(manifest, "Import-Package", importPackages);
        addToManifestList(manifest, "Require-Bundle", linkedScriptCollectionNames);
        entries.put("META-INF/MANIFEST.MF", writeManifest(manifest));
        // Only the exact element <name>IFlowTemplate</name> is rewritten. The rest of .project is
        // decoded and re-encoded as UTF-8.
        entries.put(".project", new String(entries.get(".project"), StandardCharsets.UTF_8)
            .replace("<name>" + TEMPLATE_NAME + "</name>", "<name>" + iflowTechnicalName + "</name>")
            .getBytes(StandardCharsets.UTF_8));
        // metainfo.prop is replaced by a single description line, and %n ends it with the platform
        // line separator.
        entries.put("metainfo.prop", String.format("description=Migrated from PI by Garravan with profile %s%n", migrationOptions.getProfileType())
            .getBytes(StandardCharsets.UTF_8));
        // The model is named after the technical name, for example "Order_In" gives
        // integrationflow/Order_In.iflw. Any other .iflw entry from the template is not removed.
        entries.put(IFLOW_FOLDER + iflowTechnicalName + ".iflw", bpmnXml);
        // Both parameter files are built from the same map, so every externalized property gets a
        // definition.
        entries.put(PARAMETERS_FILE, writeParameters(iflowExternalProperties));
        entries.put(PARAMETERS_DEFINITION_FILE, writeParameterDefinitions(iflowExternalProperties));
        // Result files are added in list order, so for a shared path a later result overrides both
        // earlier results and the template.
        resourceConversionResults.forEach(result -> entries.putAll(result.getFiles()));
        if (fileContentConverterData != null) {
            // Generated Groovy scripts are added after the results, so they replace any result
            // script with the same file name.
            fileContentConverterData.getGroovyScriptDataList().forEach(script -> entries.put(
                ResourceConversionResult.SCRIPT_FOLDER + script.getFileName(), script.getContent().getBytes(StandardCharsets.UTF_8)
            ));
            // The converter jar entry is written only when jar bytes are present.
            if (fileContentConverterData.getContentConverterJar() != null) {
                entries.put(
                    ResourceConversionResult.ARCHIVE_FOLDER + fileContentConverterData.getContentConverterJarName(),
                    fileContentConverterData.getContentConverterJar()
                );
            }
        }
        return writeEntries(entries);
    }

    /**
     * Adds converted resources to an existing iFlow bundle and, when a new model is given,
     * replaces its BPMN model.
     */
    public static byte[] addResourcesAndReplaceBpmnModelIfNecessary(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> linkedScriptCollectionNames,
        byte[] bundledModel,
        String newBpmnXml
    ) throws IOException {
        // No template is involved here. Only Require-Bundle is extended, and Import-Package and
        // the bundle names stay as they were.
        Map<String, byte[]> entries = readEntries(bundledModel);
        Manifest manifest = new Manifest(new ByteArrayInputStream(entries.get("META-INF/MANIFEST.MF")));
        addToManifestList(manifest, "Require-Bundle", linkedScriptCollectionNames);
        entries.put("META-INF/MANIFEST.MF", writeManifest(manifest));
        resourceConversionResults.forEach(result -> entries.putAll(result.getFiles()));
        if (newBpmnXml != null) {
            // Every .iflw entry, at any path, gets the new model. The names are collected first so
            // that the map is not written while its keys are being streamed.
            entries.keySet().stream()
                .filter(name -> name.endsWith(".iflw"))
                .toList()
                .forEach(name -> entries.put(name, newBpmnXml.getBytes(StandardCharsets.UTF_8)));
        }
        return writeEntries(entries);
    }

    private static void addToManifestList(Manifest manifest, String attributeName, Collection<String> values) {
        // A null or empty collection returns early, so no attribute is created or rewritten.
        if (values == null || values.isEmpty()) {
            return;
        }
        Attributes attributes = manifest.getMainAttributes();
        // The LinkedHashSet keeps existing entries first and drops a new value equal to an
        // existing trimmed entry. For example, "a,b" plus [b, c] gives "a,b,c".
        Set<String> entries = new LinkedHashSet<>();
        String current = attributes.getValue(attributeName);
        if (StringUtils.isNotBlank(current)) {
            // The split happens only on commas outside double quotes, meaning commas followed by
            // an even number of quotes up to the end. For example, x;version="[1,2)",y splits into
            // x;version="[1,2)" and y.
            for (String entry : current.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                entries.add(entry.trim());
            }
        }
        entries.addAll(values);
        // The entries are rejoined with a bare comma and no spaces.
        attributes.putValue(attributeName, String.join(",", entries));
    }

    private static byte[] writeManifest(Manifest manifest) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Java8ManifestWriter.write(manifest, out);
        return out.toByteArray();
    }

    private static byte[] writeParameters(Map<String, String> parameters) throws IOException {
        Properties properties = new Properties();
        // Properties escapes keys and values. store always writes a date comment line, even with a
        // null comment.
        properties.putAll(parameters);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.store(out, null);
        return out.toByteArray();
    }

    private static byte[] writeParameterDefinitions(Map<String, String> parameters) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><parameters>");
        // Only the names are written, XML-escaped and in the map's key order, each as an optional
        // xsd:string.
        parameters.keySet().forEach(name -> xml.append("<parameter><name>").append(StringEscapeUtils.escapeXml10(name))
            .append("</name><type>xsd:string</type><isRequired>false</isRequired></parameter>"));
        // An empty map still yields a complete document, with an empty parameter list and an empty
        // param_references element.
        return xml.append("<param_references/></parameters>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> readEntries(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // Directory entries are dropped, so the rewritten zip holds files only. IOUtils
                // reads the current entry up to its end.
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), IOUtils.toByteArray(zipIn));
                }
            }
        }
        return entries;
    }

    private static byte[] writeEntries(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream at the end of the try block writes the central directory before
        // the bytes are taken.
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zipOut.putNextEntry(new ZipEntry(entry.getKey()));
                zipOut.write(entry.getValue());
                zipOut.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
