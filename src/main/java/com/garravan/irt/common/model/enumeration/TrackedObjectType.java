/*
 * Catalogues each kind of integration object the program tracks as enum constants with
 * human-readable titles, and groups them into fixed lists and sets by registry, platform and
 * purpose. Most static getters build a new list or set on each call. Composite getters concatenate
 * smaller ones, so each group is defined once and reused. Lookups also run the other way:
 * getRegistryTypeByObjectType probes the registry lists in a fixed order, and fromTitle,
 * convertFromPartOfName and the string switches turn external names into constants. A static block
 * fills a two-way parent/child type map and the set of accepted CPI reference strings once, after
 * all constants exist.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each constant's name() is what convertFromPartOfName searches, and its title is what fromTitle
 * matches. Renaming a constant or editing a title changes which inputs resolve to it.
 */
public enum TrackedObjectType {

    CHANNEL("Communication Channel"),
    ICO("Integrated Configuration"),
    SENDER_AGREEMENT("Sender Agreement"),
    RECEIVER_AGREEMENT("Receiver Agreement"),
    PARTY("Communication Party"),
    COMPONENT("Business Component"),
    SYSTEM("Business System"),
    SCENARIO("Configuration Scenario"),
    PRO_IFLOW("PI Integration Flow"),
    DIR_FOLDER("Dir Folder"),
    ID_FILE_TRANSPORT("ID File Transport"),
    ID_CTS_CHILD_TRANSPORT("ID CTS Child Transport"),
    PI_AGREEMENT("TPM Agreement"),
    PI_CPROFILE("TPM Certificate Profile"),
    PI_CODELIST("TPM Code List"),
    PI_FPROFILE("TPM Functional Profile"),
    PI_PARTNER("TPM Partner"),
    PI_TEMPLATE("TPM Template"),
    CONTEXT_OBJECTS("Context Objects"),
    DATA_TYPE("Data Type"),
    DATA_TYPE_ENCHANCEMENT("Data Type Enhancement"),
    EXTERNAL_DEFINITION("External Definition"),
    EXTERNAL_MESSAGE("External Message"),
    FOLDER("ESR Folder"),
    FUNCTION_LIBRARY("Function Library"),
    FUNCTION_MODULE("Function Module"),
    IDOC("IDoc"),
    IMPORTED_ARCHIVE("Imported Archive"),
    ARCHIVE_PROGRAM("Archive Program"),
    MAPPING_TEMPLATE("Mapping Template"),
    MESSAGE_MAPPING("Message Mapping"),
    OPERATION("Operation"),
    OPERATION_MAPPING("Operation Mapping"),
    RFC_MESSAGE("RFC Message"),
    SERVICE_INTERFACE("Service Interface"),
    MESSAGE_TYPE("Message Type"),
    ESR_FILE_TRANSPORT("ESR File Transport"),
    ESR_CTS_CHILD_TRANSPORT("ESR CTS Child Transport"),
    INTERFACE_DETERMINATION("Interface Determination"),
    RECEIVER_DETERMINATION("Receiver Determination"),
    JAVA_MAPPING("Java Mapping"),
    XSL_MAPPING("Xsl Mapping"),
    ABAP_MAPPING("Abap Mapping"),
    PACKAGE("Package"),
    CPI_IFLOW("Integration Flow"),
    SCRIPT_COLLECTION("Script Collection"),
    CPI_MESSAGE_MAPPING("CPI Message Mapping"),
    CPI_FUNCTION_LIBRARIES("CPI Function Libraries"),
    CPI_IMPORTED_ARCHIVES("CPI Imported Archives"),
    MAPPING("Mapping"),
    SCRIPT("Script"),
    ARCHIVE("Archive"),
    SCHEMA("Schema"),
    CPI_FUNC_LIB("CPI Function Library"),
    CPI_IMPORTED_ARCHIVE("CPI Imported Archive"),
    CPI_IFLOW_CONFIGURATION("IFlow Configuration"),
    VALUE_MAPPING("Value Mapping"),
    FILE_DOCUMENT("File Document"),
    URL_DOCUMENT("Url Document"),
    CLOUD_COMPANY_PROFILE("Company Profile"),
    CLOUD_SUBSIDIARY("Subsidiary"),
    CLOUD_TRADING_PARTNER("Trading Partner"),
    CLOUD_COMMUNICATION_PARTNER("Communication Partner"),
    CLOUD_AGREEMENT_TEMPLATE("Agreement Template"),
    CLOUD_AGREEMENT("Agreement"),
    CLOUD_MIG("Message Implementation Guideline"),
    CLOUD_MAG("Mapping Guideline"),
    CLOUD_B2B_SCENARIO("B2B Scenario"),
    STRING_PARAMETER("String Parameter"),
    BINARY_PARAMETER("Binary Parameter"),
    ALTERNATIVE_PARTNER("Alternative Partner"),
    USER_CREDENTIALS("User Credentials"),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials"),
    SECURE_PARAMETER("Secure Parameter"),
    API_PROXY("Api Proxy"),
    API_PROXY_ENDPOINT("Api Proxy Endpoint"),
    API_RESOURCE("Api Resource"),
    API_TARGET_ENDPOINT("Api Target Endpoint"),
    API_DOCUMENTATION("Api Documentation"),
    API_FILE_RESOURCE("Api File Resource"),
    API_POLICY("Api Policy"),
    ENCRYPTED_KEY_VALUE_MAP("Encrypted Key Value Map"),
    KEY_VALUE_MAP("Key Value Map"),
    API_PACKAGE("Api Package"),
    REST_API("Rest Api"),
    ODATA_API("OData Api"),
    ODATAV4_API("OData V4 Api"),
    SOAP_API("Soap Api"),
    CPI_TRANSPORT_CONFIGURATION("CPI Transport Configuration"),
    PRO_TRANSPORT_CONFIGURATION("PRO Transport Configuration"),
    API_MANAGEMENT_TRANSPORT_CONFIGURATION("Api Management Transport Configuration"),
    SHARED_MAPPING("Shared Mapping"),
    SHARED_SCRIPT("Shared Script"),
    SHARED_ARCHIVE("Shared Archive"),
    SHARED_SCHEMA("Shared Schema"),
    CPI_IFLOW_DISTRIBUTION_CONFIG("CPI IFlow Distribution Config"),
    PD_PARTNER("Partner"),
    CTS_TRANSPORT("CTS Transport"),
    SWC_MAPPING("SWC Mapping"),
    TOPIC("Topic");

    /**
     * Display text set once by the constructor. fromTitle compares against it exactly and
     * case-sensitively, so editing a title breaks lookups of stored titles.
     */
    private String title;

    /**
     * Filled only by addMapEntry from the static block. It holds one child per parent, and a
     * second put for the same parent would overwrite the first. It stays in step with the
     * positional pairs in getParentObjectTypes and getChildObjectTypes.
     */
    private static final Map<TrackedObjectType, TrackedObjectType> parentTypeToChildTypeMap = new HashMap<>();
    /**
     * Inverse of parentTypeToChildTypeMap. addMapEntry writes both maps together, so a lookup in
     * either direction returns the partner of a pair.
     */
    private static final Map<TrackedObjectType, TrackedObjectType> childTypeToParentTypeMap = new HashMap<>();

    /**
     * Holds exactly the four strings that determineCpiExternalResourcesTypeByCpiReferenceType
     * accepts. Adding a string here without a matching switch case would let
     * supportsCpiReferenceType say yes to a value that then throws.
     */
    private static final Set<String> SUPPORTED_CPI_REFERENCE_TYPES = new HashSet<>();

    static {
        // Runs after all constants are built, because an enum constructor may not touch these
        // non-constant static fields. The four pairs are the same ones that getParentObjectTypes
        // and getChildObjectTypes list index by index.
        addMapEntry(EXTERNAL_DEFINITION, EXTERNAL_MESSAGE);
        addMapEntry(SERVICE_INTERFACE, OPERATION);
        addMapEntry(IMPORTED_ARCHIVE, ARCHIVE_PROGRAM);
        addMapEntry(FUNCTION_MODULE, RFC_MESSAGE);

        // These strings must match the case labels in
        // determineCpiExternalResourcesTypeByCpiReferenceType character for character.
        SUPPORTED_CPI_REFERENCE_TYPES.add("MessageMapping");
        SUPPORTED_CPI_REFERENCE_TYPES.add("ScriptCollection");
        SUPPORTED_CPI_REFERENCE_TYPES.add("FunctionLibraries");
        SUPPORTED_CPI_REFERENCE_TYPES.add("ImportedArchives");
    }

    /**
     * Writes the pair into both maps so that getParentTypeByChildType and getChildTypeByParentType
     * stay inverse to each other.
     */
    private static void addMapEntry(TrackedObjectType parentObjectType, TrackedObjectType childObjectType) {
        parentTypeToChildTypeMap.put(parentObjectType, childObjectType);
        childTypeToParentTypeMap.put(childObjectType, parentObjectType);
    }

    TrackedObjectType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Rebuilds the full allowed list on every call and scans it linearly. For example, PACKAGE is
     * true, while ID_FILE_TRANSPORT is false because getAllowedForTransport strips transport
     * types.
     */
    public boolean allowedForTransport() {
        return getAllowedForTransport().contains(this);
    }

    /**
     * Matches against constant names, not titles, ignoring case, and returns hits in declaration
     * order. For example, "Communication" returns only CLOUD_COMMUNICATION_PARTNER, not CHANNEL,
     * whose title contains it. "transport" returns eight constants, from ID_FILE_TRANSPORT through
     * CTS_TRANSPORT.
     */
    public static List<TrackedObjectType> convertFromPartOfName(String partOfName) {
        // Null, empty and whitespace-only input all return a new empty mutable list instead of
        // matching every constant.
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        List<TrackedObjectType> enumElements = new ArrayList<>();
        for (TrackedObjectType trackedObjectType : values()) {
            if (StringUtils.containsIgnoreCase(trackedObjectType.name(), partOfName)) {
                enumElements.add(trackedObjectType);
            }
        }
        return enumElements;
    }

    /**
     * Reverse of getTitle. A null title gives null, an unknown or differently-cased title throws,
     * and if two constants shared a title the first one declared would win.
     */
    public static TrackedObjectType fromTitle(String title) {
        if (title == null) {
            return null;
        }
        for (TrackedObjectType trackedObjectType : values()) {
            if (trackedObjectType.title.equals(title)) {
                return trackedObjectType;
            }
        }

        throw new IllegalArgumentException(String.format("Object type with title '%s' wasn't found", title));
    }

    /**
     * Switching on a String throws NullPointerException for null input. Unknown values, and the
     * two API provider kinds listed explicitly, give an empty Optional, so callers must handle
     * absence rather than expect an exception.
     */
    public static Optional<TrackedObjectType> fromCpiRuntimeArtifactType(String runtimeArtifactType) {
        return switch (runtimeArtifactType) {
            case "INTEGRATION_FLOW" -> Optional.of(CPI_IFLOW);
            case "VALUE_MAPPING" -> Optional.of(VALUE_MAPPING);
            case "SCRIPT_COLLECTION" -> Optional.of(SCRIPT_COLLECTION);
            case "MESSAGE_MAPPING" -> Optional.of(CPI_MESSAGE_MAPPING);
            case "FUNCTION_LIBRARIES" -> Optional.of(CPI_FUNCTION_LIBRARIES);
            case "IMPORTED_ARCHIVES" -> Optional.of(CPI_IMPORTED_ARCHIVES);
            case "REST_API_PROVIDER", "SOAP_API_PROVIDER" -> Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * Delegates to the per-registry getter. A null registryType throws NullPointerException from
     * the switch, and any constant not listed falls to the default and throws
     * IllegalArgumentException.
     */
    public static List<TrackedObjectType> getObjectTypesByRegistryType(RegistryType registryType) {
        return switch (registryType) {
            case INTEGRATION_DIRECTORY -> getIntegrationDirectoryObjectTypes();
            case REPOSITORY -> getESRObjectTypes();
            case PI_TPM -> getPiTpmObjectTypes();
            case CLOUD_INTEGRATION -> getCpiObjectTypes();
            case CLOUD_TPM -> getCloudTpmObjectTypes();
            case PARTNER_DIRECTORY -> getPartnerDirectoryObjectTypes();
            case SECURITY_CONTENT -> getSecurityContentObjectTypes();
            case API_MANAGEMENT -> getApiManagementObjectTypes();
            case IRT_REGISTRY -> getIrtRegistryObjectTypes();
            case API_HUB -> getApiHubObjectTypes();
            default -> throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
        };
    }

    /**
     * Same mapping as getObjectTypesByRegistryType except for IRT_REGISTRY, which is narrowed by
     * platform. With no default, this switch expression compiles only while its cases cover every
     * RegistryType constant.
     */
    public static List<TrackedObjectType> getObjectTypesByRegistryTypeWithIrtRegistryDependentToPlatform(RegistryType registryType, Platform platform) {
        return switch (registryType) {
            case INTEGRATION_DIRECTORY -> getIntegrationDirectoryObjectTypes();
            case REPOSITORY -> getESRObjectTypes();
            case PI_TPM -> getPiTpmObjectTypes();
            case CLOUD_INTEGRATION -> getCpiObjectTypes();
            case CLOUD_TPM -> getCloudTpmObjectTypes();
            case PARTNER_DIRECTORY -> getPartnerDirectoryObjectTypes();
            case SECURITY_CONTENT -> getSecurityContentObjectTypes();
            case API_MANAGEMENT -> getApiManagementObjectTypes();
            case IRT_REGISTRY -> getIrtRegistryObjectTypesByPlatform(platform);
            case API_HUB -> getApiHubObjectTypes();
        };
    }

    /**
     * Exhaustive over the four Platform constants handled here. The returned lists differ in
     * mutability: the Arrays.asList ones are fixed-size, the List.of one is immutable, and API_HUB
     * gets an empty mutable ArrayList. SWC_MAPPING appears in getIrtRegistryObjectTypes but in
     * none of these branches.
     */
    public static List<TrackedObjectType> getIrtRegistryObjectTypesByPlatform(Platform platform) {
        return switch (platform) {
            case PRO -> Arrays.asList(
                PRO_TRANSPORT_CONFIGURATION,
                CTS_TRANSPORT
            );
            case CPI -> Arrays.asList(
                CPI_TRANSPORT_CONFIGURATION,
                SHARED_MAPPING,
                SHARED_SCRIPT,
                SHARED_ARCHIVE,
                SHARED_SCHEMA,
                CPI_IFLOW_DISTRIBUTION_CONFIG
            );
            case API_MANAGEMENT -> List.of(
                API_MANAGEMENT_TRANSPORT_CONFIGURATION
            );
            case API_HUB -> new ArrayList<>();
        };
    }

    /**
     * Probes the registry groups in this order, and the first group containing the type wins.
     * DIR_FOLDER is special-cased because no group list holds it. Null, or a type in no list, ends
     * in IllegalArgumentException. TOPIC, for instance, appears in none of the lists and so
     * throws.
     */
    public static RegistryType getRegistryTypeByObjectType(TrackedObjectType objectType) {
        if (getIntegrationDirectoryObjectTypes().contains(objectType) || DIR_FOLDER.equals(objectType)) {
            return RegistryType.INTEGRATION_DIRECTORY;
        } else if (getESRObjectTypes().contains(objectType)) {
            return RegistryType.REPOSITORY;
        } else if (getPiTpmObjectTypes().contains(objectType)) {
            return RegistryType.PI_TPM;
        } else if (getCpiObjectTypes().contains(objectType)) {
            return RegistryType.CLOUD_INTEGRATION;
        } else if (getCloudTpmObjectTypes().contains(objectType)) {
            return RegistryType.CLOUD_TPM;
        } else if (getPartnerDirectoryObjectTypes().contains(objectType)) {
            return RegistryType.PARTNER_DIRECTORY;
        } else if (getSecurityContentObjectTypes().contains(objectType)) {
            return RegistryType.SECURITY_CONTENT;
        } else if (getApiManagementObjectTypes().contains(objectType)) {
            return RegistryType.API_MANAGEMENT;
        } else if (getIrtRegistryObjectTypes().contains(objectType)) {
            return RegistryType.IRT_REGISTRY;
        } else if (getApiHubObjectTypes().contains(objectType)) {
            return RegistryType.API_HUB;
        } else {
            throw new IllegalArgumentException("Unexpected object type " + objectType);
        }
    }

    /**
     * Instance shortcut for getRegistryTypeByObjectType. It re-creates the group lists each call
     * and throws for the same types.
     */
    public RegistryType registryType() {
        return getRegistryTypeByObjectType(this);
    }

    /**
     * Like most getters here, this returns a new fixed-size Arrays.asList view. Callers that add
     * or remove must copy it first, as getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes
     * does, or they get UnsupportedOperationException.
     */
    public static List<TrackedObjectType> getESRObjectTypes() {
        return Arrays.asList(CONTEXT_OBJECTS, DATA_TYPE, DATA_TYPE_ENCHANCEMENT, EXTERNAL_DEFINITION, EXTERNAL_MESSAGE, FOLDER, FUNCTION_LIBRARY,
                FUNCTION_MODULE, IDOC, IMPORTED_ARCHIVE, ARCHIVE_PROGRAM, MAPPING_TEMPLATE, MESSAGE_MAPPING, OPERATION, OPERATION_MAPPING,
                RFC_MESSAGE, SERVICE_INTERFACE, MESSAGE_TYPE, ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    /**
     * Also used for PRO naming-convention rules, PRO tagging rules, PI synchronization and
     * getAllowedForTransport. It includes the ID transport types, which getAllowedForTransport
     * later strips.
     */
    public static List<TrackedObjectType> getIntegrationDirectoryObjectTypes() {
        return Arrays.asList(PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO, PRO_IFLOW,
                RECEIVER_DETERMINATION, INTERFACE_DETERMINATION, ID_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getPiTpmObjectTypes() {
        return Arrays.asList(PI_AGREEMENT, PI_CPROFILE, PI_CODELIST, PI_FPROFILE, PI_PARTNER, PI_TEMPLATE);
    }

    /**
     * Full CPI registry group, covering top-level artifacts, PACKAGE and the per-artifact resource
     * kinds. getCpiLocalResourceTypes is a subset of it.
     */
    public static List<TrackedObjectType> getCpiObjectTypes() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES,
                MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE, CPI_IFLOW_CONFIGURATION, VALUE_MAPPING, FILE_DOCUMENT, URL_DOCUMENT);
    }

    /**
     * Tagging-rule subset for CPI. getSupportedObjectTypesForTaggingRules adds partner-directory
     * parameters and security content to it.
     */
    public static List<TrackedObjectType> getCpiMainObjectTypesForTaggingRules() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING);
    }

    public static List<TrackedObjectType> getCpiMainObjectTypesForTicketInformation() {
        return Arrays.asList(CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES);
    }

    /**
     * The nine cloud TPM types. isTpmObject checks against this list, and CPI agents get these in
     * getObjectTypesByAgentForSynchronization only when the agent is an integration suite.
     */
    public static List<TrackedObjectType> getCloudTpmObjectTypes() {
        return Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER,
                CLOUD_AGREEMENT_TEMPLATE, CLOUD_AGREEMENT, CLOUD_MIG, CLOUD_MAG, CLOUD_B2B_SCENARIO);
    }

    /**
     * The two parameter kinds, without PD_PARTNER or ALTERNATIVE_PARTNER. It feeds tagging rules,
     * fingerprints and isPartnerDirectoryParameter.
     */
    public static List<TrackedObjectType> getPartnerDirectoryParameterObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER);
    }

    public static List<TrackedObjectType> getPartnerDirectoryParameterAndAlternativePartnerObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER, ALTERNATIVE_PARTNER);
    }

    /**
     * Full partner-directory group used for registry lookup and CPI synchronization. Unlike the
     * two lists above, it includes PD_PARTNER.
     */
    public static List<TrackedObjectType> getPartnerDirectoryObjectTypes() {
        return Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER, PD_PARTNER, ALTERNATIVE_PARTNER);
    }

    public static List<TrackedObjectType> getSecurityContentObjectTypes() {
        return Arrays.asList(USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER);
    }

    public static List<TrackedObjectType> getApiHubObjectTypes() {
        return Arrays.asList(API_PACKAGE, REST_API, ODATA_API, ODATAV4_API, SOAP_API);
    }

    /**
     * The same seven types as getCpiLocalResourceTypesExcludingIFlowConfiguration plus
     * CPI_IFLOW_CONFIGURATION. The two should be kept in step.
     */
    public static List<TrackedObjectType> getCpiLocalResourceTypes() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE, CPI_IFLOW_CONFIGURATION);
    }

    public static List<TrackedObjectType> getCpiLocalResourceTypesExcludingIFlowConfiguration() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE);
    }

    public static List<TrackedObjectType> getCpiIFlowResourceTypes() {
        return Arrays.asList(MAPPING, SCRIPT, ARCHIVE, SCHEMA);
    }

    public static List<TrackedObjectType> getCpiSharedResourceTypes() {
        return Arrays.asList(SHARED_MAPPING, SHARED_SCRIPT, SHARED_ARCHIVE, SHARED_SCHEMA);
    }

    public static List<TrackedObjectType> getCpiMainObjectTypes() {
        return Arrays.asList(CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, VALUE_MAPPING, FILE_DOCUMENT, URL_DOCUMENT);
    }

    public static List<TrackedObjectType> getTpmIntegrationAdvisoryObjectTypes() {
        return Arrays.asList(CLOUD_MIG, CLOUD_MAG);
    }

    /**
     * Copies into an ArrayList because removeAll on the fixed-size Arrays.asList view would throw.
     * Nine TPM types minus CLOUD_MIG and CLOUD_MAG leaves seven, in their original order.
     */
    public static List<TrackedObjectType> getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(getCloudTpmObjectTypes());

        trackedObjectTypes.removeAll(getTpmIntegrationAdvisoryObjectTypes());

        return trackedObjectTypes;
    }

    public static List<TrackedObjectType> getTpmAuxiliaryObjectTypes() {
        return Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_AGREEMENT_TEMPLATE);
    }

    /**
     * 7 CPI types, 3 partner-directory types without PD_PARTNER, and 3 security types make a
     * 13-entry mutable list. It differs from the init variant below only by leaving out
     * PD_PARTNER.
     */
    public static List<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();

        trackedObjectTypes.addAll(getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage());
        trackedObjectTypes.addAll(getPartnerDirectoryParameterAndAlternativePartnerObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());

        return trackedObjectTypes;
    }

    /**
     * 7 CPI types, all 4 partner-directory types including PD_PARTNER, and 3 security types make
     * 14 entries.
     */
    public static List<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();

        trackedObjectTypes.addAll(getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage());
        trackedObjectTypes.addAll(getPartnerDirectoryObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());

        return trackedObjectTypes;
    }

    /**
     * The seven top-level CPI types including PACKAGE, shared by both synchronization-filter lists
     * above so that they cannot drift apart.
     */
    private static List<TrackedObjectType> getCloudIntegrationObjectTypesForFilteringDuringSynchronizationIncludingPackage() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING,
                CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, VALUE_MAPPING);
    }

    /**
     * PACKAGE is added by hand because getCpiMainObjectTypes leaves it out. That gives 1 + 8 + 2 +
     * 3 = 14 entries with no duplicates.
     */
    public static List<TrackedObjectType> getCpiObjectTypesHavingFingerprint() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();

        trackedObjectTypes.add(PACKAGE);
        trackedObjectTypes.addAll(getCpiMainObjectTypes());
        trackedObjectTypes.addAll(getPartnerDirectoryParameterObjectTypes());
        trackedObjectTypes.addAll(getSecurityContentObjectTypes());

        return trackedObjectTypes;
    }

    /**
     * SetUtils.hashSet returns a new mutable HashSet, so iteration order is unspecified. Callers
     * needing order should use one of the list getters.
     */
    public static Set<TrackedObjectType> getCpiObjectWithArchiveTypes() {
        return SetUtils.hashSet(
            CPI_IFLOW,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES,
            VALUE_MAPPING
        );
    }

    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInGitRepository() {
        return SetUtils.hashSet(
            CPI_IFLOW,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            VALUE_MAPPING
        );
    }

    public static Set<TrackedObjectType> getCpiRuntimeArtifactTypes() {
        return SetUtils.hashSet(
            CPI_IFLOW,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            VALUE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    public static Set<TrackedObjectType> getCpiObjectTypesHavingLocalResources() {
        return SetUtils.hashSet(
            CPI_IFLOW,
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    public static Set<TrackedObjectType> getCpiObjectTypesHavingExternalResources() {
        return SetUtils.hashSet(
            CPI_IFLOW,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES
        );
    }

    public static Set<TrackedObjectType> getCpiExternalResourcesTypes() {
        return SetUtils.hashSet(
            SCRIPT_COLLECTION,
            CPI_MESSAGE_MAPPING,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    /**
     * A null platform throws NullPointerException from the switch. PRO contributes only
     * Integration Directory types, not ESR types, while tagging rules below add both.
     */
    public static Set<TrackedObjectType> getObjectTypesSupportedForNamingConventionRules(Platform platform) {
        Set<TrackedObjectType> availableTypesForPlatform = new HashSet<>();
        switch (platform) {
            case CPI:
                availableTypesForPlatform.addAll(getCpiObjectTypes());
                break;
            case PRO:
                availableTypesForPlatform.addAll(getIntegrationDirectoryObjectTypes());
                break;
            case API_MANAGEMENT:
                availableTypesForPlatform.addAll(getApiManagementObjectTypes());
                break;
            case API_HUB:
                availableTypesForPlatform.addAll(getApiHubObjectTypes());
                break;
        }
        return availableTypesForPlatform;
    }

    public static List<TrackedObjectType> getObjectTypesForTaggingRulesWithInternalPayload() {
        return Arrays.asList(FUNCTION_LIBRARY, MESSAGE_MAPPING, MAPPING_TEMPLATE);
    }

    /**
     * API_HUB has no case here, so it yields an empty set, unlike
     * getObjectTypesSupportedForNamingConventionRules, which returns the API Hub types.
     */
    public static Set<TrackedObjectType> getSupportedObjectTypesForTaggingRules(Platform platform) {
        Set<TrackedObjectType> availableTypesForPlatform = new HashSet<>();
        switch (platform) {
            case CPI:
                availableTypesForPlatform.addAll(getCpiMainObjectTypesForTaggingRules());
                availableTypesForPlatform.addAll(getPartnerDirectoryParameterObjectTypes());
                availableTypesForPlatform.addAll(getSecurityContentObjectTypes());
                break;
            case PRO:
                availableTypesForPlatform.addAll(getIntegrationDirectoryObjectTypes());
                availableTypesForPlatform.addAll(getESRObjectTypes());
                break;
            case API_MANAGEMENT:
                availableTypesForPlatform.addAll(getApiManagementObjectTypes());
                break;
        }
        return availableTypesForPlatform;
    }

    /**
     * Check this before calling determineCpiExternalResourcesTypeByCpiReferenceType, which throws
     * for any string outside the same four. A null argument simply returns false here.
     */
    public static boolean supportsCpiReferenceType(String cpiReferenceType) {
        return SUPPORTED_CPI_REFERENCE_TYPES.contains(cpiReferenceType);
    }

    /**
     * Case-sensitive. For example, "MessageMapping" gives CPI_MESSAGE_MAPPING, "messageMapping"
     * throws IllegalArgumentException, and null throws NullPointerException from the switch.
     */
    public static TrackedObjectType determineCpiExternalResourcesTypeByCpiReferenceType(String cpiReferenceType) {
        return switch (cpiReferenceType) {
            case "MessageMapping" -> CPI_MESSAGE_MAPPING;
            case "ScriptCollection" -> SCRIPT_COLLECTION;
            case "FunctionLibraries" -> CPI_FUNCTION_LIBRARIES;
            case "ImportedArchives" -> CPI_IMPORTED_ARCHIVES;
            default -> throw new IllegalArgumentException("Unexpected external CPI reference type " + cpiReferenceType);
        };
    }

    public static Set<TrackedObjectType> getTypesWithNonCompressedPayload() {
        return SetUtils.hashSet(
            URL_DOCUMENT,
            SCRIPT_COLLECTION,
            CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES
        );
    }

    public static List<TrackedObjectType> getApiHubMainObjectTypes() {
        return Arrays.asList(ODATA_API, ODATAV4_API, REST_API, SOAP_API);
    }

    public static List<TrackedObjectType> getApiManagementObjectTypes() {
        return Arrays.asList(
                API_PROXY,
                API_DOCUMENTATION,
                API_FILE_RESOURCE,
                API_POLICY,
                API_PROXY_ENDPOINT,
                API_RESOURCE,
                API_TARGET_ENDPOINT,
                ENCRYPTED_KEY_VALUE_MAP,
                KEY_VALUE_MAP);
    }

    /**
     * API_PROXY and the two key value maps are the top-level items. The six types in
     * getApiManagementResourceObjectTypes make up the rest of getApiManagementObjectTypes.
     */
    public static List<TrackedObjectType> getApiManagementMainObjectTypes() {
        return Arrays.asList(API_PROXY, ENCRYPTED_KEY_VALUE_MAP, KEY_VALUE_MAP);
    }

    public static List<TrackedObjectType> getApiManagementResourceObjectTypes() {
        return Arrays.asList(
                API_DOCUMENTATION,
                API_FILE_RESOURCE,
                API_POLICY,
                API_PROXY_ENDPOINT,
                API_RESOURCE,
                API_TARGET_ENDPOINT
        );
    }

    /**
     * Used for registry lookup. It is a superset of every branch of
     * getIrtRegistryObjectTypesByPlatform and also includes SWC_MAPPING.
     */
    public static List<TrackedObjectType> getIrtRegistryObjectTypes() {
        return Arrays.asList(
                CPI_TRANSPORT_CONFIGURATION,
                PRO_TRANSPORT_CONFIGURATION,
                SHARED_MAPPING,
                SHARED_SCRIPT,
                SHARED_ARCHIVE,
                SHARED_SCHEMA,
                CPI_IFLOW_DISTRIBUTION_CONFIG,
                CTS_TRANSPORT,
                API_MANAGEMENT_TRANSPORT_CONFIGURATION,
                SWC_MAPPING
        );
    }

    /**
     * Concatenates API management (3), CPI (21), Integration Directory (13) and ESR (20) types
     * into 57 entries. removeAll then drops the four ID and ESR transport types, leaving 53 in
     * that group order. CTS_TRANSPORT is in none of the inputs, so removing it changes nothing.
     */
    public static List<TrackedObjectType> getAllowedForTransport() {
        List<TrackedObjectType> allowedForTransport = new ArrayList<>(getApiManagementTypesAllowedForTransport());
        allowedForTransport.addAll(getCpiTypesAllowedForTransport());
        allowedForTransport.addAll(getIntegrationDirectoryObjectTypes());
        allowedForTransport.addAll(getESRObjectTypes());
        allowedForTransport.removeAll(getTransportObjectTypes());
        return allowedForTransport;
    }

    public static List<TrackedObjectType> getAllowedForTransportConfiguration() {
        return Arrays.asList(PARTY,
                COMPONENT,
                SYSTEM,
                CHANNEL,
                ICO,
                SENDER_AGREEMENT,
                RECEIVER_AGREEMENT,
                SCENARIO,
                CPI_IFLOW,
                ENCRYPTED_KEY_VALUE_MAP,
                KEY_VALUE_MAP,
                API_PROXY);
    }

    /**
     * Copies into an ArrayList so that remove and insert work. Each security type is removed, then
     * inserted at index i, so the 21 entries start USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS,
     * SECURE_PARAMETER, PACKAGE, CPI_IFLOW and keep the rest in order. With false, the plain list
     * comes back unchanged.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransport(boolean prioritizeCredentials) {
        if (!prioritizeCredentials) {
            return getCpiTypesAllowedForTransport();
        }

        List<TrackedObjectType> prioritizedOrder = new ArrayList<>(getCpiTypesAllowedForTransport());
        List<TrackedObjectType> securityContentObjectTypes = getSecurityContentObjectTypes();

        for (int i = 0; i < securityContentObjectTypes.size(); i++) {
            TrackedObjectType securityContentObjectType = securityContentObjectTypes.get(i);
            // remove(Object) drops the first occurrence. Without it, the add below would leave the
            // type in the list twice.
            prioritizedOrder.remove(securityContentObjectType);
            prioritizedOrder.add(i, securityContentObjectType);
        }

        return prioritizedOrder;
    }

    /**
     * The order here is the default processing order that the two reordering variants start from.
     * It holds 21 types spanning CPI artifacts, parameters, security content and cloud TPM.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransport() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING,
                CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, BINARY_PARAMETER, STRING_PARAMETER, USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS,
                SECURE_PARAMETER, CLOUD_AGREEMENT_TEMPLATE, CLOUD_AGREEMENT, CLOUD_B2B_SCENARIO, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_COMPANY_PROFILE,
                CLOUD_SUBSIDIARY, CLOUD_MIG, CLOUD_MAG);
    }

    /**
     * Removes the first PACKAGE and appends it, so the size stays 21 and PACKAGE comes after every
     * artifact it could contain.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransportWithPackageLast() {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(getCpiTypesAllowedForTransport());
        trackedObjectTypes.remove(PACKAGE);
        trackedObjectTypes.add(PACKAGE);
        return trackedObjectTypes;
    }

    public static List<TrackedObjectType> getCpiCloudIntegrationTypesAllowedForTransport() {
        return Arrays.asList(PACKAGE, CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES);
    }

    /**
     * Currently empty and immutable, so the removeAll in getObjectTypesThatSupportMapping removes
     * nothing. Any type listed here would be stripped from that result.
     */
    public static List<TrackedObjectType> getCpiTypesThatDontSupportMapping() {
        return Collections.emptyList();
    }

    public static List<TrackedObjectType> getApiManagementTypesAllowedForTransport() {
        return Arrays.asList(API_PROXY, ENCRYPTED_KEY_VALUE_MAP, KEY_VALUE_MAP);
    }

    /**
     * The four file and CTS-child kinds plus CTS_TRANSPORT. getAllowedForTransport subtracts all
     * of them.
     */
    public static List<TrackedObjectType> getTransportObjectTypes() {
        return Arrays.asList(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getFileTransportObjectTypes() {
        return Arrays.asList(ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    /**
     * Parents and children split the transport types. CTS_TRANSPORT and the two file transports
     * are parents, the two CTS child types are children, and together they cover
     * getTransportObjectTypes.
     */
    public static List<TrackedObjectType> getParentTransportObjectTypes() {
        return Arrays.asList(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT);
    }

    public static List<TrackedObjectType> getChildTransportObjectTypes() {
        return Arrays.asList(ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getEsrTransportObjectTypes() {
        return Arrays.asList(ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getPiObjectTypesForSynchronization() {
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        objectTypes.addAll(getIntegrationDirectoryObjectTypes());
        objectTypes.addAll(getESRObjectTypes());
        return objectTypes;
    }

    /**
     * A null agent throws NullPointerException at getPlatform. Arrow cases do not fall through. A
     * CPI agent gets 16 + 4 + 3 = 23 types, or 32 with the 9 TPM types when isIntegrationSuite is
     * true. Platforms without a case throw.
     */
    public static List<TrackedObjectType> getObjectTypesByAgentForSynchronization(Agent agent) {
        List<TrackedObjectType> objectTypes = new ArrayList<>();

        Platform agentPlatform = agent.getPlatform();
        switch (agentPlatform) {
            case CPI -> {
                objectTypes.addAll(getCpiObjectTypes());
                objectTypes.addAll(getPartnerDirectoryObjectTypes());
                objectTypes.addAll(getSecurityContentObjectTypes());
                if (agent.isIntegrationSuite()) {
                    objectTypes.addAll(getCloudTpmObjectTypes());
                }
            }
            case PRO -> {
                objectTypes.addAll(getIntegrationDirectoryObjectTypes());
                objectTypes.addAll(getESRObjectTypes());
            }
            case API_MANAGEMENT -> objectTypes.addAll(getApiManagementObjectTypes());
            case API_HUB -> objectTypes.addAll(getApiHubObjectTypes());
            default -> throw new IllegalArgumentException("Unexpected agent platform: " + agentPlatform.name());
        }

        return objectTypes;
    }

    /**
     * Only five IntegrationObjectType values convert, and IFLOW maps to CPI_IFLOW, not PRO_IFLOW.
     * Every other value throws IllegalArgumentException.
     */
    public static TrackedObjectType getObjectTypeByIntegrationObjectType(IntegrationObjectType integrationObjectType) {
        return switch (integrationObjectType) {
            case ICO -> ICO;
            case SENDER_AGREEMENT -> SENDER_AGREEMENT;
            case RECEIVER_AGREEMENT -> RECEIVER_AGREEMENT;
            case RECEIVER_DETERMINATION -> RECEIVER_DETERMINATION;
            case IFLOW -> CPI_IFLOW;
            default -> throw new IllegalArgumentException(
                    String.format("IntegrationObjectType %s can't be converted to TrackedObjectType", integrationObjectType)
            );
        };
    }

    /**
     * Index-aligned with getChildObjectTypes, so entry i here is the parent of entry i there. Both
     * must match the pairs the static block registers.
     */
    public static List<TrackedObjectType> getParentObjectTypes() {
        return Arrays.asList(EXTERNAL_DEFINITION, SERVICE_INTERFACE, IMPORTED_ARCHIVE, FUNCTION_MODULE);
    }

    public static List<TrackedObjectType> getChildObjectTypes() {
        return Arrays.asList(EXTERNAL_MESSAGE, OPERATION, ARCHIVE_PROGRAM, RFC_MESSAGE);
    }

    /**
     * Builds 8 Integration Directory types, 21 CPI transport types, PD_PARTNER and 3 API
     * management types into a 33-entry mutable list. It then subtracts
     * getCpiTypesThatDontSupportMapping, which currently removes nothing.
     */
    public static List<TrackedObjectType> getObjectTypesThatSupportMapping() {
        List<TrackedObjectType> objectTypesThatSupportMapping = new ArrayList<>(Arrays.asList(PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO));
        objectTypesThatSupportMapping.addAll(getCpiTypesAllowedForTransport());
        objectTypesThatSupportMapping.add(PD_PARTNER);
        objectTypesThatSupportMapping.addAll(getApiManagementTypesAllowedForTransport());

        objectTypesThatSupportMapping.removeAll(getCpiTypesThatDontSupportMapping());

        return objectTypesThatSupportMapping;
    }

    /**
     * Returns null for any type that is not a registered child, including parents and null, since
     * HashMap accepts a null key.
     */
    public static TrackedObjectType getParentTypeByChildType(TrackedObjectType childType) {
        return childTypeToParentTypeMap.get(childType);
    }

    public static TrackedObjectType getChildTypeByParentType(TrackedObjectType parentType) {
        return parentTypeToChildTypeMap.get(parentType);
    }

    /**
     * Returns a copy, so callers may change it without altering the shared map. Its order is
     * whatever order the HashMap iterates at copy time, not the order of the static block.
     */
    public static Map<TrackedObjectType, TrackedObjectType> getParentTypeToChildTypeMap() {
        return new LinkedHashMap<>(parentTypeToChildTypeMap);
    }

    /**
     * Mixes API Hub, IRT configuration and transport types. Membership is tested per type, so
     * ODATAV4_API, which is absent here, is treated differently from ODATA_API.
     */
    public static Set<TrackedObjectType> objectTypesThatDontSupportVersionsAcrossLandscapes() {
        return SetUtils.hashSet(
            SOAP_API,
            REST_API,
            ODATA_API,
            API_PACKAGE,
            CPI_TRANSPORT_CONFIGURATION,
            PRO_TRANSPORT_CONFIGURATION,
            ID_FILE_TRANSPORT,
            ID_CTS_CHILD_TRANSPORT,
            ESR_FILE_TRANSPORT,
            ESR_CTS_CHILD_TRANSPORT,
            CTS_TRANSPORT,
            SWC_MAPPING
        );
    }

    /**
     * The twelve top-level types spanning PRO, CPI and API management. Resource and child types
     * are left out.
     */
    public static List<TrackedObjectType> getMainTrackedObjectTypes() {
        return Arrays.asList(ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, RECEIVER_DETERMINATION, PACKAGE, CPI_IFLOW, VALUE_MAPPING,
                SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, API_PROXY);
    }

    /**
     * Only the eight Integration Directory configuration types. Both CPI and ESR types are absent.
     */
    public static List<TrackedObjectType> getTrackedObjectTypesSupportedChangesOverview() {
        return Arrays.asList(
                PARTY,
                COMPONENT,
                SYSTEM,
                CHANNEL,
                ICO,
                SENDER_AGREEMENT,
                RECEIVER_AGREEMENT,
                SCENARIO
        );
    }

    public static List<TrackedObjectType> getTpmObjectTypesThatCanBeCreatedFromGarravanTool() {
        return Arrays.asList(
                CLOUD_TRADING_PARTNER,
                CLOUD_COMMUNICATION_PARTNER,
                CLOUD_SUBSIDIARY
        );
    }

    /**
     * The four partner and company profile types. isInitiallyUndefinedObjectVersionPairType tests
     * against this list, and the two smaller predicates below split it in half.
     */
    public static List<TrackedObjectType> getTpmBusinessEntityObjectTypes() {
        return Arrays.asList(
                CLOUD_TRADING_PARTNER,
                CLOUD_COMMUNICATION_PARTNER,
                CLOUD_COMPANY_PROFILE,
                CLOUD_SUBSIDIARY
        );
    }

    /**
     * Each predicate below rebuilds its backing list or set per call and returns false for null or
     * unlisted types rather than throwing.
     */
    public static boolean isCpiRuntimeArtifactObject(TrackedObjectType trackedObjectType) {
        return getCpiRuntimeArtifactTypes().contains(trackedObjectType);
    }

    public static boolean isIntegrationAdvisoryObject(TrackedObjectType trackedObjectType) {
        return getTpmIntegrationAdvisoryObjectTypes().contains(trackedObjectType);
    }

    public static boolean isPartnerDirectoryParameter(TrackedObjectType trackedObjectType) {
        return getPartnerDirectoryParameterObjectTypes().contains(trackedObjectType);
    }

    public static boolean isSecurityContentObject(TrackedObjectType trackedObjectType) {
        return getSecurityContentObjectTypes().contains(trackedObjectType);
    }

    /**
     * True for the two parameter types and the three security types. ALTERNATIVE_PARTNER and
     * PD_PARTNER give false.
     */
    public static boolean isPartnerDirectoryOrSecurityContentObject(TrackedObjectType trackedObjectType) {
        return isPartnerDirectoryParameter(trackedObjectType) || isSecurityContentObject(trackedObjectType);
    }

    public static boolean isTpmObject(TrackedObjectType trackedObjectType) {
        return getCloudTpmObjectTypes().contains(trackedObjectType);
    }

    /**
     * Delegates to getTpmBusinessEntityObjectTypes, so the same four cloud TPM types answer true
     * here.
     */
    public static boolean isInitiallyUndefinedObjectVersionPairType(TrackedObjectType trackedObjectType) {
        return getTpmBusinessEntityObjectTypes().contains(trackedObjectType);
    }

    /**
     * CLOUD_TRADING_PARTNER and CLOUD_COMMUNICATION_PARTNER are true. The company and subsidiary
     * types belong to isTpmCompanyOrSubsidiary instead.
     */
    public static boolean isTpmPartnerProfileType(TrackedObjectType trackedObjectType) {
        return Arrays.asList(CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER).contains(trackedObjectType);
    }

    public static boolean isTpmCompanyOrSubsidiary(TrackedObjectType trackedObjectType) {
        return Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY).contains(trackedObjectType);
    }
}
