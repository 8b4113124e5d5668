/*
 * Compares two versions of tracked objects or raw payloads and returns a structured DiffReport, a
 * unified text diff or an HTML OpenAPI diff. Most entry points check their ids with Spring Assert
 * and load tracked objects and blob store entries scoped to the organization. They then put the
 * lower revision first unless told to keep the given order, pick a FileType from the registry and
 * object type, and hand the bytes to DiffHelper or DiffUtilsComparisonService. IFlow variants
 * first simplify payloads, either through CpiObjectService or through a classpath XSLT whose diff
 * lines are then regrouped per element. Between calls the only state is the injected collaborators
 * and the stylesheet resource.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.XsltUtils;
import com.garravan.irt.common.util.FileTypeExtensionUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openapitools.openapidiff.core.OpenApiCompare;
import org.openapitools.openapidiff.core.model.ChangedOpenApi;
import org.openapitools.openapidiff.core.output.HtmlRender;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring singleton; Lombok builds a constructor for every final field, so all collaborators except
 * the stylesheet resource arrive through constructor injection.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsComparisonService implements TrackedObjectsComparisonServiceFacade {

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final DiffHelper diffHelper;

    /**
     * Produces the unified text diffs in compareUsingJavaDiffUtils; it takes two zip archives, so
     * single payloads are zipped before being handed over.
     */
    private final DiffUtilsComparisonService diffUtilsComparisonService;

    /**
     * Supplies resource child objects and IFlow simplification for the simplified comparison
     * paths.
     */
    private final CpiObjectService cpiObjectService;

    private final LicenseService licenseService;

    /**
     * Serializes IFlow external configurations to pretty-printed JSON before they are diffed.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * Injected by field rather than constructor, so it is set after construction;
     * simplifyPartOfIFlow opens a fresh stream from it on each call.
     */
    @Value("classpath:StylesheetForSimplifyingIFlowParts.xsl")
    private Resource stylesheetForSimplifyingIFlowPartsResource;

    /**
     * Compares payloads for tracked objects.
     *
     * @param firstObjectId  the id of first object.
     * @param secondObjectId the id of second object.
     * @return the result of comparison.
     */
    public DiffReport compareVersions(
        String firstObjectId,
        String secondObjectId,
        boolean compareInternalPayloads,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        // Delegates with compareSimplifiedIFlowModel false, so any object type may be compared and
        // internal payloads are allowed.
        return compareVersions(firstObjectId, secondObjectId, compareInternalPayloads, false, keepOrderOfTrackedObjects, organizationId);
    }

    /**
     * Compares simplified payloads for tracked objects.
     *
     * @param firstObjectId  the id of first object.
     * @param secondObjectId the id of second object.
     * @return the result of comparison.
     */
    public DiffReport compareSimplifiedIFlowPayloadVersions(
        String firstObjectId,
        String secondObjectId,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        // Passes compareInternalPayloads false and simplified true, the only combination the
        // private method accepts for simplification; it also rejects non-IFlow objects.
        return compareVersions(firstObjectId, secondObjectId, false, true, keepOrderOfTrackedObjects, organizationId);
    }

    /**
     * Compares simplified payloads for IFlow parts.
     * Uses XSLT stylesheet StylesheetForSimplifyingIFlowParts.xsl to simplify IFlow parts.
     *
     * @param oldPayloadId ID of old payload in BlobStoreEntry.
     * @param newPayloadId ID of new payload in BlobStoreEntry.
     * @param elementNames set of XPath expressions separated by a bar symbol to select PARTS of payload (elements and their attributes).
     * @return the result of comparisons.
     */
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(
        String oldPayloadId,
        String newPayloadId,
        Set<String> elementNames,
        String organizationId
    ) throws IOException {
        // Logs all four inputs at debug level before the license check, so rejected calls are
        // still traceable.
        log.debug(
            "#compareSimplifiedIFlowPartsPayloadVersions(String oldPayloadId, String newPayloadId, Set<String> elementNames, String organizationId): {}, {}, {}, {}",
            oldPayloadId, newPayloadId, elementNames, organizationId
        );

        BlobStoreEntry oldPayload;
        BlobStoreEntry newPayload;

        // License validation runs before any id check or lookup, so an organization without a
        // valid license fails before touching the blob store.
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(organizationId, true, false);

        // Spring Assert throws IllegalArgumentException here; blank and whitespace-only ids are
        // rejected as well as null, despite the message wording.
        Assert.isTrue(StringUtils.isNotBlank(oldPayloadId), "Old payload id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(newPayloadId), "New payload id must be not null!");

        // Lookups are scoped to the organization, so an id belonging to another organization
        // returns null and fails the assertion below like a missing id.
        oldPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldPayloadId, organizationId, false);
        Assert.notNull(oldPayload, String.format("Old version payload with id %s not found in the database!", oldPayloadId));
        newPayload = blobStoreEntryDao.getByIdAndOrganizationId(newPayloadId, organizationId, false);
        Assert.notNull(newPayload, String.format("New version payload with id %s not found in the database!", newPayloadId));

        // Each entry is decompressed in place, and getPayload is read only afterwards, for the
        // byte comparison below.
        oldPayload.decompress();
        newPayload.decompress();

        return compareSimplifiedIFlowPartsPayloadVersions(oldPayload.getPayload(), newPayload.getPayload(), elementNames);
    }

    /**
     * Compares simplified payloads for IFlow parts.
     * Uses XSLT stylesheet StylesheetForSimplifyingIFlowParts.xsl to simplify IFlow parts.
     *
     * @param oldPayload    byte array of XML payload.
     * @param newPayload    byte array of XML payload.
     * @param elementNames  set of XPath expressions separated by a bar symbol to select PARTS of payload (elements and their attributes).
     * @return the result of comparisons.
     */
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(
        byte[] oldPayload,
        byte[] newPayload,
        Set<String> elementNames
    ) {
        // A null payload stays null instead of going through the stylesheet, so only the side that
        // exists is simplified before diffing.
        byte[] oldFile = oldPayload != null ? simplifyPartOfIFlow(oldPayload, elementNames) : null;
        byte[] newFile = newPayload != null ? simplifyPartOfIFlow(newPayload, elementNames) : null;

        // Uses the plain three-argument diff with XML type, so no ignore list, comparison
        // parameters or identification rules apply.
        DiffReport diffReport = compareAndBuildReport(oldFile, newFile, FileType.XML);

        ComparisonResultIFlowsPartsResponse comparisonResultIFlowsPartsResponse = new ComparisonResultIFlowsPartsResponse();
        // Old and new lines are grouped separately with the same elementNames, so each side of the
        // response gets its own map keyed by element name.
        comparisonResultIFlowsPartsResponse.setOldElementNameToDiffLinesMap(
            createElementNameToDiffLinesMap(diffReport.getOldVersion(), elementNames)
        );
        comparisonResultIFlowsPartsResponse.setNewElementNameToDiffLinesMap(
            createElementNameToDiffLinesMap(diffReport.getNewVersion(), elementNames)
        );

        return comparisonResultIFlowsPartsResponse;
    }

    /**
     * Renders an HTML report of the differences between two OpenAPI specifications stored as
     * tracked object payloads. The result is the rendered HTML as a string, not a DiffReport.
     */
    public String compareSwaggerSpecifications(
        String firstObjectId,
        String secondObjectId,
        String organizationId
    ) {
        TrackedObject firstTrackedObject;
        TrackedObject secondTrackedObject;

        // The log text names compareVersions, although this method logs it.
        log.debug("#compareVersions(String firstObjectId, String secondObjectId, String organizationId): {}, {}, {}", firstObjectId, secondObjectId, organizationId);
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(organizationId, true, false);

        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");

        // Uses the three-argument lookup with false, unlike compareUsingJavaDiffUtils and
        // compareVersions, which call the two-argument overload.
        firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId, false);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));
        secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId, false);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        // Both objects must share one object type; otherwise Assert throws
        // IllegalArgumentException with both types in the message.
        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // The swap here is unconditional: with revisions 5 and 3 the revision-3 object becomes the
        // old side. Equal revisions keep the given order.
        if (secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }

        // Both payloads are fetched in one search by their ids, then indexed by entity id so each
        // object can find its own payload.
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(firstTrackedObject.getPayloadId(), secondTrackedObject.getPayloadId()));

        Map<String, BlobStoreEntry> payloadIdToPayloadMap = Utils.buildIdToObjectMap(
            blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, false),
            AbstractEntity::getId
        );

        // The map is keyed by payload id, so if both objects share one payload id both lookups
        // return the same entry.
        BlobStoreEntry oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getPayloadId());
        BlobStoreEntry newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getPayloadId());

        // OpenApiCompare.fromContents takes text, so both decompressed payloads are decoded as
        // UTF-8 strings first.
        String oldSpecification = new String(oldVersionBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
        String newSpecification = new String(newVersionBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);

        // The writer and buffer are closed by try-with-resources; the result is read from the
        // buffer inside the block, before that close.
        try (
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter resultWriter = new OutputStreamWriter(baos)
        ) {
            ChangedOpenApi diff = OpenApiCompare.fromContents(oldSpecification, newSpecification);
            // The report title is the displayed name of the newer object, the one left as second
            // after the swap.
            new HtmlRender(secondTrackedObject.getDisplayedName(), "").render(diff, resultWriter);
            return baos.toString("UTF-8");
        } catch (Exception ex) {
            // Any parse or render failure is wrapped in ApplicationException, and the message
            // points the user to a JSON viewer instead.
            throw new ApplicationException("Cannot compare swagger specifications, use JSON viewer: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Compares two payloads with each other (and some secondary params) and builds a report of found differences
     *
     * @param oldTrackedObject                     - old TrackedObject, may be null if newTrackedObject is not null
     * @param newTrackedObject                     - TrackedObject that is compared to the old one, may be null if oldTrackedObject is not null
     * @param oldPayload                           - byte array of old payload
     * @param newPayload                           - byte array of new payload
     * @param newIFlowTechnicalName                - technical name of IFlow within newPayload
     * @param newPackageName                       - name of package, which contains the IFlow from newPayload
     * @param fileType                             - type of the file (XML, JSON, TEXT, etc.)
     * @param itemIgnoreList                       - list of xpaths of nodes to ignore
     * @param comparisonParameters                 - relevant ComparisonParameters instance
     * @param collectionItemIdentificationRules    - list of CollectionItemIdentificationRule objects
     * @param compareSimplifiedIFlowModel          - true if a simplified model of IFlow must be compared, or false otherwise
     * @return DiffReport as a result of comparison
     */
    public DiffReport compareAndBuildReport(
        TrackedObject oldTrackedObject,
        TrackedObject newTrackedObject,
        byte[] oldPayload,
        byte[] newPayload,
        String newIFlowTechnicalName,
        String newPackageName,
        FileType fileType,
        List<String> itemIgnoreList,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
        boolean compareSimplifiedIFlowModel
    ) {
        // Either tracked object may be null, which is the one-sided case, but not both; the null
        // side is simply not simplified below.
        if (oldTrackedObject == null && newTrackedObject == null) {
            throw new IllegalArgumentException("Both old and new tracked objects are null. At least one of them must be not null to process comparison");
        }

        // Without simplification the raw payloads go to the diff unchanged.
        byte[] oldFile = oldPayload;
        byte[] newFile = newPayload;

        if (compareSimplifiedIFlowModel) {
            if (oldTrackedObject != null) {
                // Loading child resources onto the tracked object mutates the caller's instance,
                // and it happens before simplifyIFlow receives that object.
                oldTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(oldTrackedObject, false));
                oldFile = cpiObjectService.simplifyIFlow(oldPayload, oldTrackedObject);
            }
            if (newTrackedObject != null) {
                newTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(newTrackedObject, false));
                // Only the new side passes the IFlow technical name and package name; the old side
                // uses the shorter simplifyIFlow overload.
                newFile = cpiObjectService.simplifyIFlow(newPayload, newTrackedObject, newIFlowTechnicalName, newPackageName);
            }
        }

        // Passes the ignore list, comparison parameters and identification rules through unchanged
        // to the six-argument overload.
        return compareAndBuildReport(oldFile, newFile, fileType, itemIgnoreList, comparisonParameters, collectionItemIdentificationRules);
    }

    public DiffReport compareAndBuildReport(
        byte[] oldVersionPayload,
        byte[] newVersionPayload,
        FileType fileType
    ) {
        // Thin delegate to DiffHelper with its default comparison settings for the given file
        // type.
        return diffHelper.compareAndBuildReport(oldVersionPayload, newVersionPayload, fileType);
    }

    public DiffReport compareAndBuildReport(
        byte[] oldVersionPayload,
        byte[] newVersionPayload,
        FileType fileType,
        List<String> itemIgnoreList,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // Delegate to DiffHelper that forwards the ignore list, parameters and identification
        // rules; the private compareVersions passes null for the list and the rules.
        return diffHelper.compareAndBuildReport(oldVersionPayload, newVersionPayload, fileType, itemIgnoreList, comparisonParameters, collectionItemIdentificationRules);
    }

    /**
     * Produces a unified text diff of two tracked object versions by handing two zip archives to
     * DiffUtilsComparisonService. Objects with archive payloads are compared archive to archive;
     * other payloads are wrapped in a one-entry zip first.
     */
    public String compareUsingJavaDiffUtils(
        String firstObjectId,
        String secondObjectId,
        boolean keepOrderOfTrackedObjects,
        boolean compareInternalPayloads,
        String organizationId
    ) {
        // Both ids must be non-blank; Spring Assert throws IllegalArgumentException otherwise.
        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");

        TrackedObject firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));
        TrackedObject secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // The lower revision becomes the old side unless keepOrderOfTrackedObjects is true; with
        // that flag the first id is always the old side.
        if (!keepOrderOfTrackedObjects && secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }

        // Only the first object's type is checked, which is enough because the assertion above
        // makes both types equal.
        boolean objectHasArchivePayload = TrackedObjectType.API_PROXY.equals(firstTrackedObject.getObjectType()) ||
            TrackedObjectType.getCpiObjectWithArchiveTypes().contains(firstTrackedObject.getObjectType());
        String oldPayloadId;
        String newPayloadId;

        if (objectHasArchivePayload) {
            // Archive payload ids come from deserialized additional data: the API proxy archive id
            // for API_PROXY and the CPI artifact archive id for the other archive types.
            oldPayloadId = TrackedObjectType.API_PROXY.equals(firstTrackedObject.getObjectType())
                ? firstTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId()
                : firstTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
            newPayloadId = TrackedObjectType.API_PROXY.equals(secondTrackedObject.getObjectType())
                ? secondTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId()
                : secondTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
        } else if (compareInternalPayloads) {
            if (StringUtils.isBlank(firstTrackedObject.getInternalPayloadId()) || StringUtils.isBlank(secondTrackedObject.getInternalPayloadId())) {
                throw new ApplicationException("Couldn't compare internal payloads because as they don't exist at least for one of selected tracked objects");
            }
            oldPayloadId = firstTrackedObject.getInternalPayloadId();
            newPayloadId = secondTrackedObject.getInternalPayloadId();
        } else {
            // Default case: the regular payload ids of both objects.
            oldPayloadId = firstTrackedObject.getPayloadId();
            newPayloadId = secondTrackedObject.getPayloadId();
        }

        // Unlike the Assert checks above, missing payloads raise ApplicationException with the id
        // that was not found.
        BlobStoreEntry oldBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(oldPayloadId, organizationId, false);
        if (oldBlobStoreEntry == null) {
            throw new ApplicationException(String.format("Can't find older version payload by id %s", oldPayloadId));
        }
        BlobStoreEntry newBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(newPayloadId, organizationId, false);
        if (newBlobStoreEntry == null) {
            throw new ApplicationException(String.format("Can't find newer version payload by id %s", newPayloadId));
        }

        try {
            byte[] oldArchive;
            byte[] newArchive;

            // Non-archive payloads are zipped below so both branches feed the same
            // archive-to-archive diff.
            if (!objectHasArchivePayload) {
                // The old entry's name is used for both archives, so the diff pairs the two files
                // as one entry even if the stored names differ.
                String entryName = oldBlobStoreEntry.getNameWithExtension();
                byte[] oldDecompressedPayload = oldBlobStoreEntry.getDecompressedPayload();
                byte[] newDecompressedPayload = newBlobStoreEntry.getDecompressedPayload();

                // A BINARY_PARAMETER whose old entry has extension zip holds Base64 text of a zip;
                // it is decoded and compared as an archive directly, skipping pretty-printing and
                // re-zipping. Only the old entry's extension is checked.
                if (TrackedObjectType.BINARY_PARAMETER.equals(firstTrackedObject.getObjectType()) && oldBlobStoreEntry.getDeserializedAdditionalData().getExtension().equals("zip")) {
                    String oldB64Zip = new String(oldBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
                    byte[] oldArchive1 = Base64.getDecoder().decode(oldB64Zip);
                    String newB64Zip = new String(newBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
                    byte[] newArchive1 = Base64.getDecoder().decode(newB64Zip);

                    return diffUtilsComparisonService.buildUnifiedDiffBetweenTwoZipArchives(oldArchive1, newArchive1);
                }

                // Passing null as the target content type means the partner-directory branch
                // yields TEXT here: a non-blank content type such as "xml" never equals null, so
                // the mapped type is not used.
                FileType fileType = defineFileType(
                    oldBlobStoreEntry,
                    firstTrackedObject.getObjectType(),
                    firstTrackedObject.getRegistryType(),
                    firstTrackedObject.getDeserializedAdditionalData().getContentType(),
                    null
                );

                // XML is pretty-printed on both sides before zipping, so the line-based diff works
                // on one element per line rather than on long unformatted lines.
                if (FileType.XML == fileType) {
                    oldDecompressedPayload = XMLUtils.prettyPrintXML(new String(oldDecompressedPayload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    newDecompressedPayload = XMLUtils.prettyPrintXML(new String(newDecompressedPayload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }

                // Each payload is wrapped in its own zip under the shared entry name.
                oldArchive = ZipUtils.compress(oldDecompressedPayload, entryName);
                newArchive = ZipUtils.compress(newDecompressedPayload, entryName);
            } else {
                // Archive payloads are already zips, so their decompressed bytes are passed on as
                // they are.
                oldArchive = oldBlobStoreEntry.getDecompressedPayload();
                newArchive = newBlobStoreEntry.getDecompressedPayload();
            }

            return diffUtilsComparisonService.buildUnifiedDiffBetweenTwoZipArchives(oldArchive, newArchive);
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't compare payloads:" + ex.getMessage(), ex);
        }
    }

    /**
     * Chooses how a payload is diffed, defaulting to TEXT and refining by registry type, then
     * object type, then file extension or content type. A null registry type makes the switch
     * throw NullPointerException.
     */
    public FileType defineFileType(
        BlobStoreEntry blobStoreEntry,
        TrackedObjectType trackedObjectType,
        RegistryType trackedObjectRegistryType,
        String contentType,
        String targetContentType
    ) {
        FileType fileType = FileType.TEXT;
        switch (trackedObjectRegistryType) {
            // Every object from these two registries is treated as XML, whatever its object type.
            case INTEGRATION_DIRECTORY, REPOSITORY -> fileType = FileType.XML;
            case CLOUD_INTEGRATION -> {
                switch (trackedObjectType) {
                    case PACKAGE, CPI_IFLOW,
                        VALUE_MAPPING, CPI_MESSAGE_MAPPING,
                        CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES,
                        SCHEMA -> fileType = FileType.XML;
                    // Documents are typed by extension; an unknown extension becomes BINARY here,
                    // whereas the API_MANAGEMENT fallback below stays TEXT.
                    case FILE_DOCUMENT, URL_DOCUMENT -> {
                        switch (blobStoreEntry.determineExtension()) {
                            case "xml" -> fileType = FileType.XML;
                            case "json" -> fileType = FileType.JSON;
                            case "txt" -> fileType = FileType.TEXT;
                            default -> fileType = FileType.BINARY;
                        }
                    }
                    // Mappings are XML only for xslt or xsl extensions, otherwise TEXT.
                    case MAPPING -> fileType = defineFileTypeForMapping(blobStoreEntry);
                    case CPI_IFLOW_CONFIGURATION -> fileType = FileType.JSON;
                    case ARCHIVE -> fileType = FileType.BINARY;
                    // Any other Cloud Integration type keeps the TEXT default.
                    default -> { /* TEXT */ }
                }

            }
            case PARTNER_DIRECTORY -> {
                // Partner directory types depend on content types rather than extensions.
                fileType = defineFileTypeForPartnerDirectoryObjects(trackedObjectType, contentType, targetContentType);
            }
            case API_MANAGEMENT -> {
                // API proxies are XML and API documentation is JSON; any other API Management type
                // is typed by extension, with TEXT as the fallback.
                if (trackedObjectType.equals(TrackedObjectType.API_PROXY)) {
                    fileType = FileType.XML;
                } else if (trackedObjectType.equals(TrackedObjectType.API_DOCUMENTATION)) {
                    fileType = FileType.JSON;
                } else {
                    switch (blobStoreEntry.determineExtension()) {
                        case "xml" -> fileType = FileType.XML;
                        case "json" -> fileType = FileType.JSON;
                        default -> { /* TEXT */ }
                    }
                }
            }
            case API_HUB -> {
                // There is no default branch, so API Hub types not listed keep TEXT.
                switch (trackedObjectType) {
                    case API_PACKAGE, SOAP_API -> fileType = FileType.XML;
                    case ODATA_API, ODATAV4_API, REST_API -> fileType = FileType.JSON;
                }
            }
            case IRT_REGISTRY -> {
                // The IRT registry has an explicit TEXT default for types not listed.
                switch (trackedObjectType) {
                    case SHARED_SCHEMA -> fileType = FileType.XML;
                    case SHARED_MAPPING -> {
                        fileType = defineFileTypeForMapping(blobStoreEntry);
                    }
                    case SHARED_ARCHIVE -> fileType = FileType.BINARY;
                    case CPI_TRANSPORT_CONFIGURATION,
                        PRO_TRANSPORT_CONFIGURATION,
                        API_MANAGEMENT_TRANSPORT_CONFIGURATION -> fileType = FileType.JSON;
                    default -> fileType = FileType.TEXT;
                }
            }
            case SECURITY_CONTENT, CLOUD_TPM -> {
                // In these two registries only CLOUD_B2B_SCENARIO is XML; every other type is
                // JSON.
                fileType = TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObjectType) ? FileType.XML : FileType.JSON;
            }
        }

        return fileType;
    }

    /**
     * The existing configurations become the old side and the new ones the new side, although the
     * parameters are declared in the opposite order.
     */
    @Override
    public DiffReport compareIFlowConfigurations(
        List<CpiExternalConfiguration> newCpiExternalConfigurations,
        List<CpiExternalConfiguration> existingCpiExternalConfigurations
    ) {
        try {
            // Pretty-printing puts each property on its own line, so the JSON diff can report
            // changes per property.
            ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
            byte[] existingVersion = objectWriter.writeValueAsBytes(existingCpiExternalConfigurations);
            byte[] newVersion = objectWriter.writeValueAsBytes(newCpiExternalConfigurations);

            return compareAndBuildReport(existingVersion, newVersion, FileType.JSON);
        } catch (JsonProcessingException ex) {
            // Jackson serialization failures surface as ApplicationException.
            throw new ApplicationException("Can't write IFlow configuration to byte array: ", ex);
        }
    }

    /**
     * Returns TEXT unless the object is a BINARY_PARAMETER with a non-blank content type equal to
     * the target one. With "json" and "json" the type comes from FileTypeExtensionUtils; with
     * "json" and "xml", or a null target, it stays TEXT.
     */
    private FileType defineFileTypeForPartnerDirectoryObjects(
        TrackedObjectType trackedObjectType,
        String contentType,
        String targetContentType
    ) {
        FileType fileType = FileType.TEXT;

        if (trackedObjectType.equals(TrackedObjectType.BINARY_PARAMETER) &&
            StringUtils.isNotBlank(contentType) &&
            contentType.equals(targetContentType)
        ) {
            fileType = FileTypeExtensionUtils.getFileType(contentType);
        }

        return fileType;
    }

    /**
     * Used for any mapping entry, despite the parameter name; only the xslt and xsl extensions
     * count as XML.
     */
    private FileType defineFileTypeForMapping(BlobStoreEntry oldVersionBlobStoreEntry) {
        FileType fileType;
        switch (oldVersionBlobStoreEntry.determineExtension()) {
            case "xslt", "xsl" -> fileType = FileType.XML;
            default -> fileType = FileType.TEXT;
        }
        return fileType;
    }

    /**
     * Compares payloads for tracked objects.
     *
     * @param firstObjectId  the id of first object.
     * @param secondObjectId the id of second object.
     * @param keepOrderOfTrackedObjects if equals to true then arguments will not be changed to make oldTrackedObject always older than newTrackedObject
     * @return the result of comparison.
     */
    private DiffReport compareVersions(
        String firstObjectId,
        String secondObjectId,
        boolean compareInternalPayloads,
        boolean compareSimplifiedIFlowModel,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        // Loads two tracked objects, orders them by revision unless told not to, and builds a
        // DiffReport of their regular or internal payloads, optionally simplified for IFlows. The
        // log text lists three parameters but four values are logged.
        log.debug(
            "#compareVersions(String firstObjectId, String secondObjectId, boolean compareInternalPayloads): {}, {}, {}, {}",
            firstObjectId, secondObjectId, compareInternalPayloads, organizationId
        );

        TrackedObject firstTrackedObject;
        TrackedObject secondTrackedObject;

        // Blank ids fail with IllegalArgumentException before any database access.
        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");

        firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));
        secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // Simplification is only defined for CPI_IFLOW; checking the first object is enough
        // because the types were asserted equal.
        if (compareSimplifiedIFlowModel && !TrackedObjectType.CPI_IFLOW.equals(firstTrackedObject.getObjectType())) {
            throw new ApplicationException("Simplified payloads can be compared only for IFlow objects!");
        }
        // Simplification is refused for internal payloads; the public wrappers never ask for both.
        if (compareSimplifiedIFlowModel && compareInternalPayloads) {
            throw new ApplicationException("Internal payloads cannot be simplified!");
        }

        // The lower revision becomes the old side unless keepOrderOfTrackedObjects is set.
        if (!keepOrderOfTrackedObjects && secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        // Only the payload kind being compared is fetched, both in one search.
        if (compareInternalPayloads) {
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(
                firstTrackedObject.getInternalPayloadId(),
                secondTrackedObject.getInternalPayloadId()
            ));
        } else {
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(
                firstTrackedObject.getPayloadId(),
                secondTrackedObject.getPayloadId()
            ));
        }

        // The search result is keyed by entity id, so each object finds its payload by its own id.
        Map<String, BlobStoreEntry> payloadIdToPayloadMap = Utils.buildIdToObjectMap(
            blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, false),
            AbstractEntity::getId
        );

        BlobStoreEntry oldVersionBlobStoreEntry;
        BlobStoreEntry newVersionBlobStoreEntry;
        // The selection must match the ids used in the search above, internal or regular.
        if (compareInternalPayloads) {
            oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getInternalPayloadId());
            newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getInternalPayloadId());
        } else {
            oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getPayloadId());
            newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getPayloadId());
        }

        // Decompresses in place so getPayload below returns the uncompressed bytes.
        oldVersionBlobStoreEntry.decompress();
        newVersionBlobStoreEntry.decompress();

        TrackedObjectType trackedObjectType = firstTrackedObject.getObjectType();
        RegistryType trackedObjectRegistryType = firstTrackedObject.getRegistryType();

        // The registry and object type come from the first object, but both content types are
        // passed, so a partner-directory binary parameter gets a specific type only when both
        // versions share a content type.
        FileType fileType = defineFileType(
            oldVersionBlobStoreEntry,
            trackedObjectType,
            trackedObjectRegistryType,
            firstTrackedObject.getDeserializedAdditionalData().getContentType(),
            secondTrackedObject.getDeserializedAdditionalData().getContentType()
        );

        byte[] oldFile;
        byte[] newFile;
        // Child resources are loaded onto both objects before simplification, mirroring the
        // simplified path of compareAndBuildReport.
        if (compareSimplifiedIFlowModel) {
            firstTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(firstTrackedObject, false));
            secondTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(secondTrackedObject, false));

            oldFile = cpiObjectService.simplifyIFlow(oldVersionBlobStoreEntry.getPayload(), firstTrackedObject);
            newFile = cpiObjectService.simplifyIFlow(newVersionBlobStoreEntry.getPayload(), secondTrackedObject);
        } else {
            oldFile = oldVersionBlobStoreEntry.getPayload();
            newFile = newVersionBlobStoreEntry.getPayload();
        }

        // Default parameters, except that whitespace trimming in XML is switched off for
        // integration-directory objects.
        ComparisonParameters comparisonParameters = new ComparisonParameters();
        if (trackedObjectRegistryType.isIntegrationDirectory()) {
            comparisonParameters.setTrimWhitespacesInXml(false);
        }
        // No ignore list and no identification rules are applied on this path.
        return compareAndBuildReport(oldFile, newFile, fileType, null, comparisonParameters, null);
    }

    /**
     * Applies XSLT to part of IFlow's payload and simplifies it.
     *
     * @param iFlowPayload  XML of IFlow in byte array.
     * @param elementNames  set of XPath expressions separated by a bar symbol to select PARTS of payload (elements and their attributes).
     * @return IFlow payload as byte array after simplification.
     */
    private byte[] simplifyPartOfIFlow(byte[] iFlowPayload, Set<String> elementNames) {
        // Applies the classpath stylesheet to one IFlow payload, passing the selected element
        // names as a stylesheet parameter, and returns the transformed bytes.
        ByteArrayInputStream xmlFile = null;
        InputStream xsltFile = null;

        try {
            xmlFile = new ByteArrayInputStream(iFlowPayload);
            // Spring classpath resources return a new stream on each getInputStream call, so each
            // call reads the stylesheet from the start.
            xsltFile = stylesheetForSimplifyingIFlowPartsResource.getInputStream();

            Map<String, Object> parameters = new HashMap<>();
            // The whole set is passed as one parameter named elementNames for the stylesheet to
            // read.
            parameters.put("elementNames", elementNames);

            return XsltUtils.applyXsltToXml(xsltFile, xmlFile, parameters);
        } catch (IOException | TransformerException ex) {
            // The failure is logged and then rethrown as ApplicationException carrying the cause.
            log.error("Error occurred while simplifying part of IFlow payload: " + ex.getMessage());
            throw new ApplicationException("Error occurred while simplifying part of IFlow payload: " + ex.getMessage(), ex);
        } finally {
            // Both streams are closed in finally whether or not the transform succeeded; a failed
            // close is rethrown as ApplicationException.
            try {
                if (xmlFile != null) {
                    xmlFile.close();
                }
                if (xsltFile != null) {
                    xsltFile.close();
                }
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        }
    }


    /**
     * Collects map, where keys are element names of IFlow part (whole element, extension elements or documentation)
     * and values are list of its DiffLines.
     *
     * @param diffLines     list of DiffLine objects.
     * @param elementNames  set of XPath expressions separated by a bar symbol to select PARTS of payload (elements and their attributes).
     * @return map of response.
     */
    private Map<String, List<DiffLine>> createElementNameToDiffLinesMap(
        List<DiffLine> diffLines,
        Set<String> elementNames
    ) {
        // Walks the diff lines once as a small state machine: currentElement names the multi-line
        // element being collected, and lines go to plain elements, extension-element blocks or
        // collaboration/process lines. The last two groups are dropped when unchanged and merged
        // back under their ids at the end.
        Map<String, List<DiffLine>> elementNameToDiffLinesMap = new HashMap<>();
        Map<String, List<DiffLine>> parentIdToExtensionElementsDiffLinesMap = new HashMap<>();
        Map<String, List<DiffLine>> idToCollaborationOrProcessesDiffLinesMap = new HashMap<>();

        // DiffLine of ExtensionProperty documentation
        DiffLine documentation = null;

        // Current element, that is splitting into separate DiffLines.
        String currentElement = null;
        // IDs for extension properties, entities and documentation (if those exist).
        String currentExtensionElementsId = null;
        String documentationId = null;

        // Ids whose extension elements were requested; their own lines and their extension blocks
        // are later joined under that id.
        Set<String> collaborationAndProcessesIds = new HashSet<>();

        // Fill collaborationAndProcessesIds and documentationId if IDs are exist in elementNames.
        for (String elementName : elementNames) {
            // The suffix "|extensionElements" is 18 characters, so "abc|extensionElements" yields
            // "abc".
            if (elementName.endsWith("|extensionElements")) {
                collaborationAndProcessesIds.add(elementName.substring(0, elementName.length() - 18));
            }

            // The suffix "|documentation" is 14 characters, so "abc|documentation" yields "abc";
            // if several names match, the last one iterated wins.
            if (elementName.endsWith("|documentation")) {
                documentationId = elementName.substring(0, elementName.length() - 14);
            }
        }

        for (DiffLine diffLine : diffLines) {
            // Skip the root element and the fake placeholder element.
            if (diffLine.getElementName().equals("/simplifiedIFlow") ||
                diffLine.getSourceLine().equals("<customFakeElement/>")
            ) {
                continue;
            }
            // Only the last path segment is used as the key, so "/a/b" groups under "b".
            String[] path = diffLine.getElementName().split("/");
            String processedElement = path[path.length - 1];

            // The closing extensionElements tag joins the open block and ends it.
            if ("extensionElements".equals(currentElement) &&
                "</extensionElements>".equals(diffLine.getSourceLine())
            ) {
                parentIdToExtensionElementsDiffLinesMap.get(currentExtensionElementsId).add(diffLine);
                currentElement = null;
            }
            // Check if it's DiffLine of elements inside extensionElements, which are parts of extensionList part.
            else if ("extensionElements".equals(currentElement)) {
                parentIdToExtensionElementsDiffLinesMap.get(currentExtensionElementsId).add(diffLine);
            }
            // Check if it's current DiffLine is tag of end of element.
            else if (currentElement != null &&
                diffLine.getSourceLine().startsWith(String.format("</%s", currentElement))
            ) {
                elementNameToDiffLinesMap.get(currentElement).add(diffLine);
                currentElement = null;
            }
            // Check if it's current DiffLine is saving documentation and adding it in a different place at the end of the map.
            else if (currentElement == null && processedElement.equals("documentation")) {
                documentation = diffLine;
            }
            // Check if it's current DiffLine is DiffLine of collaboration or process element.
            else if (currentElement == null && collaborationAndProcessesIds.contains(processedElement)) {
                idToCollaborationOrProcessesDiffLinesMap.computeIfAbsent(
                    processedElement, key -> new ArrayList<>()
                ).add(diffLine);
            }
            // Check if it's current DiffLine contains oneliner element.
            else if (currentElement == null && (diffLine.getSourceLine().contains("/>") || diffLine.getSourceLine().contains("</"))) {
                elementNameToDiffLinesMap.put(processedElement, Collections.singletonList(diffLine));
            }
            // Check if it's current Diffline is extension emelents parent of extendistion properties.
            else if (currentElement == null && processedElement.equals("extensionElements")) {
                currentElement = processedElement;

                currentExtensionElementsId = diffLine.getSourceLine().split("\"")[1];
                // The DiffLine is changed in place to a bare tag, which also changes the line as
                // held in the DiffReport.
                diffLine.setSourceLine("<extensionElements>");
                parentIdToExtensionElementsDiffLinesMap.computeIfAbsent(
                    currentExtensionElementsId,
                    key -> new ArrayList<>()
                ).add(diffLine);
            }
            // Save DiffLine of element part to the map.
            else {
                if (currentElement == null) {
                    currentElement = processedElement;
                    elementNameToDiffLinesMap.put(currentElement, new ArrayList<>());
                }
                elementNameToDiffLinesMap.get(currentElement).add(diffLine);
            }
        }

        // Add documentation DiffLine at the end of the map.
        if (documentationId != null) {
            elementNameToDiffLinesMap.computeIfAbsent(
                documentationId, key -> new ArrayList<>()
            ).add(documentation);
        }

        // Extension blocks whose lines all have DiffType NONE are removed; filtering the entry set
        // removes them from the map itself.
        CollectionUtils.filter(
            parentIdToExtensionElementsDiffLinesMap.entrySet(),
            entry -> {
                for (DiffLine diffLine : entry.getValue()) {
                    if (!DiffType.NONE.equals(diffLine.getDiffType())) {
                        return true;
                    }
                }
                return false;
            }
        );

        // The same filter drops collaboration/process lines in which nothing changed.
        CollectionUtils.filter(
            idToCollaborationOrProcessesDiffLinesMap.entrySet(),
            entry -> {
                for (DiffLine diffLine : entry.getValue()) {
                    if (!DiffType.NONE.equals(diffLine.getDiffType())) {
                        return true;
                    }
                }
                return false;
            }
        );

        // Combine extension emelents and collaboration / process parts, if they exist.
        for (String collaborationOrProcessesId : collaborationAndProcessesIds) {
            if (idToCollaborationOrProcessesDiffLinesMap.containsKey(collaborationOrProcessesId) &&
                parentIdToExtensionElementsDiffLinesMap.containsKey(collaborationOrProcessesId)
            ) {
                List<DiffLine> collaborationOrProcessesDiffLines = elementNameToDiffLinesMap.computeIfAbsent(
                    collaborationOrProcessesId, key -> new ArrayList<>()
                );
                // Adding first current DiffLine, than extension properties and the last current DiffLine.
                collaborationOrProcessesDiffLines.add(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId).get(0));
                collaborationOrProcessesDiffLines.addAll(parentIdToExtensionElementsDiffLinesMap.get(collaborationOrProcessesId));
                collaborationOrProcessesDiffLines.add(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId).get(1));
            } else if (idToCollaborationOrProcessesDiffLinesMap.containsKey(collaborationOrProcessesId)) {
                elementNameToDiffLinesMap.computeIfAbsent(
                    collaborationOrProcessesId, key -> new ArrayList<>()
                ).addAll(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId));
            } else if (parentIdToExtensionElementsDiffLinesMap.containsKey(collaborationOrProcessesId)) {
                elementNameToDiffLinesMap.computeIfAbsent(
                    collaborationOrProcessesId, key -> new ArrayList<>()
                ).addAll(parentIdToExtensionElementsDiffLinesMap.get(collaborationOrProcessesId));
            }
        }

        // Plain element groups are not filtered, so unchanged elements stay in the result.
        return elementNameToDiffLinesMap;
    }
}
