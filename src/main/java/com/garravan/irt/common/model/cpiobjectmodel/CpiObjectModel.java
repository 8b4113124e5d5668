/*
 * Represents a downloaded integration artifact as its technical name plus its bundle bytes, and
 * rebuilds those bytes when the artifact is renamed or its references change. A factory maps the
 * tracked object type to a subclass, and subclasses steer the shared logic mainly through the
 * hooks isArchive, isModelFile and isBundleTheModel. Reads stream the zip into a map sorted by
 * name. Rewrites and deletions stream it entry by entry into a new zip and then replace
 * bundledModel, so each edit starts from the latest bytes, and a rename also updates
 * technicalName. Zip I/O errors are wrapped into ApplicationModelException together with the
 * technical name.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A Cloud Integration artifact as downloaded from the tenant: the technical name and the bundled
 * model (a zip archive for archive types, the raw content otherwise).
 */
@Getter
@Setter
@ToString(of = "technicalName")
public abstract class CpiObjectModel implements Serializable {

    protected static final String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";
    /**
     * Compared with equals in rewriteBundle, so only a .project at the root of the zip gets the
     * new name; one in a sub-folder is copied as it is.
     */
    protected static final String PROJECT_FILE_NAME = ".project";
    protected static final String METAINFO_FILE_NAME = "metainfo.prop";

    /**
     * The part before the first ';' of this header is taken as the technical name.
     */
    private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
    private static final String BUNDLE_NAME = "Bundle-Name";

    private String technicalName;

    /**
     * Zip bytes for archive types, raw content otherwise; each rewrite or deletion assigns a
     * freshly built array here.
     */
    private byte[] bundledModel;

    protected CpiObjectModel(String technicalName, byte[] bundledModel) {
        this.technicalName = technicalName;
        this.bundledModel = bundledModel;
    }

    /**
     * Picks the subclass from the tracked object type and passes the payload through as it is;
     * only file documents also read the file name from the deserialized additional data. Any type
     * without a case fails with IllegalArgumentException.
     */
    public static CpiObjectModel create(TrackedObject trackedObject, byte[] payload) {
        String name = trackedObject.getName();
        return switch (trackedObject.getObjectType()) {
            case PACKAGE -> PackageModel.create(name, payload);
            case CPI_IFLOW -> IFlowModel.create(name, payload);
            case VALUE_MAPPING -> ValueMappingModel.create(name, payload);
            case SCRIPT_COLLECTION -> ScriptCollectionModel.create(name, payload);
            case CPI_MESSAGE_MAPPING -> CpiMessageMappingModel.create(name, payload);
            case CPI_FUNCTION_LIBRARIES -> CpiFunctionLibrariesModel.create(name, payload);
            case CPI_IMPORTED_ARCHIVES -> CpiImportedArchivesModel.create(name, payload);
            case FILE_DOCUMENT -> CpiFileDocumentModel.create(name, payload, trackedObject.getDeserializedAdditionalData().getFileName());
            case URL_DOCUMENT -> CpiUrlDocumentModel.create(name, payload);
            default -> throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        };
    }

    /**
     * Packages and documents are stored as they are; every other artifact is a zip bundle.
     */
    protected boolean isArchive() {
        return true;
    }

    /**
     * Tells which bundle entry holds the main model of the artifact.
     */
    protected boolean isModelFile(String entryName) {
        // With this default, getModelFileNameAndContent finds no entry and throws, unless the
        // subclass overrides isArchive, isBundleTheModel or this method.
        return false;
    }

    /**
     * Script collections, function libraries and imported archives have no single model file:
     * their whole bundle is the model (stored as it is, see TrackedObjectType.getTypesWithNonCompressedPayload).
     */
    protected boolean isBundleTheModel() {
        return false;
    }

    /**
     * Archive entries are hashed in name order, so zip timestamps and entry order do not change
     * the fingerprint; only names and contents do.
     */
    public String calculateFingerprint() {
        // Non-archive content is hashed as one block, so any byte change alters the fingerprint.
        if (!isArchive()) {
            return DigestUtils.sha256Hex(bundledModel);
        }
        MessageDigest digest = DigestUtils.getSha256Digest();
        // readEntries leaves out directory entries, so adding or removing an empty folder does not
        // change the fingerprint.
        for (Map.Entry<String, byte[]> entry : readEntries(name -> true).entrySet()) {
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            // The zero-byte separators keep names and contents apart: without them, name "ab" with
            // content "c" would hash the same as name "a" with content "bc".
            digest.update((byte) 0);
            digest.update(entry.getValue());
            digest.update((byte) 0);
        }
        // The SHA-256 digest is 32 bytes, giving 64 lower-case hex characters.
        return Hex.encodeHexString(digest.digest());
    }

    public Map<String, byte[]> getResources(Set<String> fileNames) {
        // Accepts requested names with or without a leading slash: the entry "script/a.groovy" is
        // selected by either "script/a.groovy" or "/script/a.groovy". The keys of the result are
        // the zip entry names.
        return new HashMap<>(readEntries(name -> fileNames.contains(name) || fileNames.contains("/" + name)));
    }

    /**
     * Left is the path of the main model file inside the bundle, right its content. Non-archive
     * artifacts are their own model file, bundle models the whole zip.
     */
    @JsonIgnore
    public MutablePair<String, byte[]> getModelFileNameAndContent() {
        if (!isArchive()) {
            return MutablePair.of(technicalName, bundledModel);
        }
        if (isBundleTheModel()) {
            // The whole zip is returned, named after the artifact: technical name "MyScripts"
            // gives ("MyScripts.zip", bundle bytes).
            return MutablePair.of(technicalName + ".zip", bundledModel);
        }
        Map<String, byte[]> modelFiles = readEntries(this::isModelFile);
        if (modelFiles.isEmpty()) {
            throw new ApplicationModelException(String.format("Model file is not found in the bundle of %s", technicalName));
        }
        // If several entries match, the first in name order wins, because readEntries returns a
        // TreeMap.
        Map.Entry<String, byte[]> modelFile = modelFiles.entrySet().iterator().next();
        return MutablePair.of(modelFile.getKey(), modelFile.getValue());
    }

    @JsonIgnore
    public MutablePair<String, byte[]> getModelXml() {
        // Gives the same pair as getModelFileNameAndContent; for bundle models the content is the
        // zip itself, not XML.
        return getModelFileNameAndContent();
    }

    /**
     * Rewrites the resource references of the bundle (manifest and message mappings) for renamed
     * script collections, message mappings and function libraries.
     */
    public void replaceResourcesInfoIfNeeds(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        // A null or empty list leaves the bytes untouched and avoids re-zipping the bundle.
        if (CollectionUtils.isEmpty(referenceResourcesReplacementInfoList)) {
            return;
        }
        // Null names turn renaming off in rewriteBundle, so only manifest attributes and the
        // function library references in .mmap entries can change.
        rewriteBundle(null, null, null, referenceResourcesReplacementInfoList);
    }

    public void replaceResourcesInfoInManifest(Manifest manifest, List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        if (CollectionUtils.isEmpty(referenceResourcesReplacementInfoList)) {
            return;
        }
        // Only the main attributes are scanned; per-entry sections of the manifest stay as they
        // are.
        Attributes attributes = manifest.getMainAttributes();
        for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
            String value = (String) attribute.getValue();
            String newValue = value;
            // The infos apply in list order, each on the result of the previous one, so renames A
            // to B followed by B to C turn a reference to A into C when the resource types match.
            for (ReferenceResourcesReplacementInfo info : referenceResourcesReplacementInfoList) {
                newValue = replaceReferencesOfType(newValue, info);
            }
            if (!newValue.equals(value)) {
                // Setting the value through the entry does not change the map's structure, so the
                // iteration stays valid.
                attribute.setValue(newValue);
            }
        }
    }

    /**
     * Gives the artifact a new technical and displayed name inside the bundle (manifest and
     * .project) and, when given, rewrites its resource references.
     */
    protected void replacePartsOfCpiObject(
        String oldTechnicalName,
        String newTechnicalName,
        String newDisplayedName,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        // The bundle is rewritten before the name is assigned, so if the rewrite fails,
        // technicalName keeps the old value and the error message names the old artifact.
        rewriteBundle(oldTechnicalName, newTechnicalName, newDisplayedName, referenceResourcesReplacementInfoList);
        this.technicalName = newTechnicalName;
    }

    protected void deleteEntries(Predicate<String> entryNameFilter) {
        try (
            ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                if (!entryNameFilter.test(sourceEntry.getName())) {
                    // The new entry carries only the name, so entry metadata such as times is not
                    // carried over from the source entry.
                    zipOut.putNextEntry(new ZipEntry(sourceEntry.getName()));
                    IOUtils.copy(zipIn, zipOut);
                    zipOut.closeEntry();
                }
                // Also closes skipped entries, which moves the stream past their data before the
                // next entry is read.
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip central directory; taking the bytes before it would give an
            // incomplete archive.
            zipOut.finish();
            // The field is replaced only after the whole copy succeeded; on IOException the
            // previous bytes remain.
            bundledModel = baos.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Error occurred while deleting files from the bundle of %s", technicalName), ex);
        }
    }

    private void rewriteBundle(
        String oldTechnicalName,
        String newTechnicalName,
        String newDisplayedName,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        // A null new technical name means a reference-only update: the manifest name headers and
        // .project are not changed.
        boolean renaming = newTechnicalName != null;
        try (
            ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String entryName = sourceEntry.getName();
                // Suffix match, so any entry ending in MANIFEST.MF, not only META-INF/MANIFEST.MF,
                // is parsed and written again. Reference replacement runs even without renaming;
                // with a null or empty list it returns at once.
                if (entryName.endsWith("MANIFEST.MF")) {
                    // Reads the data of the current entry only, since the zip stream reports end
                    // of stream at the end of the entry.
                    Manifest manifest = new Manifest(zipIn);
                    if (renaming) {
                        replacePartsOfCpiObjectInManifest(manifest, newTechnicalName, newDisplayedName, oldTechnicalName);
                    }
                    replaceResourcesInfoInManifest(manifest, referenceResourcesReplacementInfoList);
                    zipOut.putNextEntry(new ZipEntry(entryName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (renaming && entryName.equals(PROJECT_FILE_NAME)) {
                    // The helper opens the output entry itself; the closeEntry calls below close
                    // it.
                    replacePartsOfCpiObjectInProjectFile(zipIn, oldTechnicalName, newTechnicalName, zipOut, entryName);
                } else if (entryName.endsWith(".mmap")) {
                    // Every .mmap entry is read fully into memory and written again, even without
                    // renaming; content without changes is written back byte for byte.
                    byte[] messageMapping = updateFunctionLibraryReferencesInMessageMappingIfNeeds(IOUtils.toByteArray(zipIn), referenceResourcesReplacementInfoList);
                    zipOut.putNextEntry(new ZipEntry(entryName));
                    zipOut.write(messageMapping);
                } else {
                    zipOut.putNextEntry(new ZipEntry(entryName));
                    IOUtils.copy(zipIn, zipOut);
                }
                // Both streams are closed per entry, whichever branch ran, so the next
                // getNextEntry and putNextEntry start cleanly.
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            bundledModel = baos.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Error occurred while updating the bundle of %s", technicalName), ex);
        }
    }

    /**
     * Sorted by entry name; entries rejected by the filter are skipped without being read.
     */
    protected TreeMap<String, byte[]> readEntries(Predicate<String> entryNameFilter) {
        // The TreeMap gives the name order that the fingerprint and the choice of model file rely
        // on; if an entry name occurs twice, the last one read is kept.
        TreeMap<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                // Directory entries are never put into the map, whatever the filter says.
                if (!entry.isDirectory() && entryNameFilter.test(entry.getName())) {
                    entries.put(entry.getName(), IOUtils.toByteArray(zipIn));
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (IOException ex) {
            throw new ApplicationModelException(String.format("Error occurred while reading the bundle of %s", technicalName), ex);
        }
        return entries;
    }

    /**
     * The symbolic name keeps its directives (e.g. "; singleton:=true"); only the name part is
     * replaced, and only when it is the old technical name.
     */
    public static void replacePartsOfCpiObjectInManifest(Manifest manifest, String newTechnicalName, String newDisplayedName, String oldTechnicalName) {
        // Example: "Old; singleton:=true" with old name "Old" and new name "New": the name part is
        // "Old" at index 0, the rest from index 3 is "; singleton:=true", so the result is "New;
        // singleton:=true".
        Attributes attributes = manifest.getMainAttributes();
        String symbolicName = attributes.getValue(BUNDLE_SYMBOLIC_NAME);
        // Without a symbolic name header or a new name, the header is left as it is.
        if (symbolicName != null && newTechnicalName != null) {
            String namePart = StringUtils.substringBefore(symbolicName, ";").trim();
            // A null old name renames whatever name is present; a name that differs from the old
            // one is left alone.
            if (oldTechnicalName == null || namePart.equals(oldTechnicalName)) {
                // indexOf finds the trimmed name after any leading spaces, and those spaces are
                // dropped: " Old;x" gives index 1 and the rest ";x", so the result is "New;x".
                attributes.putValue(BUNDLE_SYMBOLIC_NAME, newTechnicalName + symbolicName.substring(symbolicName.indexOf(namePart) + namePart.length()));
            }
        }
        // Bundle-Name is replaced only when it already exists; it is never added.
        if (newDisplayedName != null && attributes.getValue(BUNDLE_NAME) != null) {
            attributes.putValue(BUNDLE_NAME, newDisplayedName);
        }
    }

    /**
     * Copies the Eclipse .project entry from the input to the output zip with the project name
     * changed from the old technical name to the new one.
     */
    public static void replacePartsOfCpiObjectInProjectFile(
        ZipInputStream zipIn,
        String oldTechnicalName,
        String newTechnicalName,
        ZipOutputStream zipOut,
        String entryName
    ) throws IOException {
        String projectFile = new String(IOUtils.toByteArray(zipIn), StandardCharsets.UTF_8);
        // Replaces every exact "<name>Old</name>" text; whitespace inside the tags prevents a
        // match.
        String newProjectFile = projectFile.replace("<name>" + oldTechnicalName + "</name>", "<name>" + newTechnicalName + "</name>");
        zipOut.putNextEntry(new ZipEntry(entryName));
        zipOut.write(newProjectFile.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A message mapping refers to a function library by a path holding the library's technical
     * name; references of renamed function libraries are rewritten, everything else is kept.
     */
    public static byte[] updateFunctionLibraryReferencesInMessageMappingIfNeeds(
        byte[] messageMapping,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        List<ReferenceResourcesReplacementInfo> functionLibraries = new ArrayList<>();
        if (referenceResourcesReplacementInfoList != null) {
            for (ReferenceResourcesReplacementInfo info : referenceResourcesReplacementInfoList) {
                // The type must be exactly the lower-case "functionlibraries"; other types are
                // ignored here even though the manifest rewrite uses them.
                if ("functionlibraries".equals(info.getResourceType())) {
                    functionLibraries.add(info);
                }
            }
        }
        if (functionLibraries.isEmpty()) {
            // Without any function library rename, the same array is returned and nothing is
            // decoded.
            return messageMapping;
        }
        String content = new String(messageMapping, StandardCharsets.UTF_8);
        String newContent = content;
        for (ReferenceResourcesReplacementInfo info : functionLibraries) {
            newContent = replaceReferencesOfType(newContent, info);
        }
        // Returns the original array when no reference changed, so the bytes are not encoded
        // again.
        return newContent.equals(content) ? messageMapping : newContent.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replaces the old technical name where it appears as a whole name next to the resource type,
     * e.g. "/functionlibraries/Old/" or "scriptcollection.Old".
     */
    private static String replaceReferencesOfType(String text, ReferenceResourcesReplacementInfo info) {
        // The null checks and a quick case-insensitive search for the type skip compiling a
        // pattern for texts that cannot match.
        if (text == null || info.getOldTechnicalName() == null || info.getNewTechnicalName() == null
            || !StringUtils.containsIgnoreCase(text, info.getResourceType())) {
            return text;
        }
        // The type matches in any case and is followed by 1 to 3 separator characters that are not
        // letters, digits, underscore, whitespace, comma, semicolon, quotes or angle brackets. The
        // old name then matches case-sensitively and must not be followed by a letter, digit, '_',
        // '-' or '.'. With Old renamed to New, "/functionlibraries/Old/" becomes
        // "/functionlibraries/New/", while "/functionlibraries/OldLib" and
        // "scriptcollection.Old.x" stay unchanged.
        Pattern pattern = Pattern.compile(
            "(?i)(" + Pattern.quote(info.getResourceType()) + "[^A-Za-z0-9_\\s,;\"'<>]{1,3})"
                + "(?-i)" + Pattern.quote(info.getOldTechnicalName()) + "(?![A-Za-z0-9_\\-.])"
        );
        Matcher matcher = pattern.matcher(text);
        // Keeps the type and separator prefix from group 1; quoteReplacement stops a '$' or '\' in
        // the new name from being read as a group reference.
        return matcher.replaceAll("$1" + Matcher.quoteReplacement(info.getNewTechnicalName()));
    }
}
