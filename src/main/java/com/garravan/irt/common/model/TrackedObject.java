/*
 * Models an item tracked in a registry: its identity, version links, naming, parent and child
 * links, and a JSON text field of type-specific extra data that is parsed lazily into
 * AdditionalData. Some setters keep derived fields in step. setName refreshes a SHA-256 hash, and
 * the external id, external version id and software component setters rebuild combined keys
 * whatever order they are called in. The raw additionalData string and its parsed cache share
 * state: the first read parses the string, setAdditionalData clears the cache, and
 * serializeAdditionalData writes edits back to the string. Static helpers build and parse
 * pipe-separated names for channels, components, message headers and design objects, and map
 * resource types to their shared variants.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Equality and hashing use only the superclass state and id, so two instances with the same id
 * match even when their names, links or additional data differ. Lombok supplies the remaining
 * accessors, and the collection getters below replace Lombok's so that they never return null.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObject extends AbstractEntity {

    private String previousVersionId;

    private String nextVersionId;

    private String agentId;

    private String groupId;

    private RegistryType registryType;

    private String name;

    /**
     * Holds the SHA-256 hex digest of name, which setName computes. The Lombok setHash setter does
     * not touch name, and changing name any other way than through setName leaves this value
     * stale.
     */
    @ToString.Exclude
    private String hash;

    private String externalId;

    @ToString.Exclude
    private String externalVersionId;

    @ToString.Exclude
    private String swcId;

    /**
     * Holds the combined key built from externalId and swcId by IrtUtils.joinIds. setExternalId
     * and setSwcId rebuild it, so a value assigned directly is lost on the next call to either of
     * them.
     */
    @ToString.Exclude
    private String externalIdAndSwcId;

    /**
     * Holds the combined key built from externalVersionId and swcId. setExternalVersionId and
     * setSwcId keep it current.
     */
    @ToString.Exclude
    private String externalVersionIdAndSwcId;

    private String swcName;

    @ToString.Exclude
    private String correlationExternalId;

    @ToString.Exclude
    private String correlationExternalVersionId;

    private TrackedObjectType objectType;

    @ToString.Exclude
    private String changeBy;

    private Date lastChangeDate;

    @ToString.Exclude
    private Date creationDate;

    @ToString.Exclude
    private String payloadId;

    @ToString.Exclude
    private String internalPayloadId;

    private boolean deleted = false;

    @ToString.Exclude
    private String version;

    /**
     * A newly built object starts at revision 1, not 0.
     */
    @ToString.Exclude
    private int revision = 1;

    @ToString.Exclude
    private String displayedName;

    @JsonIgnore
    @ToString.Exclude
    private String organizationId;

    /**
     * Holds the stored JSON form of AdditionalData. deserializedAdditionalData is only a parse
     * cache over this text, and edits to that cache reach this string only through
     * serializeAdditionalData().
     */
    @ToString.Exclude
    private String additionalData;

    @ToString.Exclude
    private Agent agent;

    @ToString.Exclude
    private BlobStoreEntry payloadEntry;

    /**
     * These object links are left out of toString, which prints only the scalar identity fields.
     * The getter creates an empty list on first access.
     */
    @ToString.Exclude
    private List<TrackedObject> parentObjects;

    @ToString.Exclude
    private List<TrackedObject> childObjects;

    @ToString.Exclude
    private List<Ticket> tickets;

    @ToString.Exclude
    private int ticketsCount = 0;

    @ToString.Exclude
    private Date attachedToTicketAt;

    @ToString.Exclude
    private Boolean attachedToTicket;

    @ToString.Exclude
    private Boolean coveredByActiveTransport;

    @ToString.Exclude
    private List<String> childObjectIds;

    @ToString.Exclude
    private List<String> parentObjectIds;

    /**
     * Null here means the value was never set, which callers can tell apart from false. The same
     * holds for isSourceObject and isTargetObjectExist.
     */
    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private Boolean isUpToDateWithSourceObjectState = null;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private String sharedResourceId;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private String sharedResourceName;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private Boolean isSourceObject = null;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private Boolean isTargetObjectExist = null;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private String packageId;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private List<TrackedObjectIFlowShortData> trackedObjectIFlowShortDataList;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private boolean canHaveVersionsAcrossLandscapes = false;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private boolean hasMoreThanOneVersion = false;

    @ToString.Exclude
    private String landscape;

    @ToString.Exclude
    private String landscapeItem;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private int numberOfComparisonOrder;

    @ToString.Exclude
    private String registryTitle;

    @ToString.Exclude
    private String trackedObjectTitle;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private TrackedObject iflowConfigurationTrackedObject;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private List<CpiExternalConfiguration> iflowCpiExternalConfigurationList;

    @ToString.Exclude
    private List<Tag> tags;

    @ToString.Exclude
    private int tagsCount;

    @ToString.Exclude
    private TrackedObjectShortInfo sourcePiTrackedObject;

    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private String swcUsedInTheLink;

    /**
     * Parse cache for additionalData, ignored by JSON so that it is never written next to the raw
     * string. Null means either not parsed yet or cleared by setAdditionalData.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Recomputes hash on every call, so the two fields stay paired. For example, renaming "A" to
     * "B" replaces the digest of "A" with the digest of "B".
     */
    public void setName(String name) {
        this.name = name;
        this.hash = DigestUtils.sha256Hex(name);
    }

    /**
     * Falls back to name while no displayed name is set. Any non-null value, even an empty string,
     * takes precedence over name.
     */
    public String getDisplayedName() {
        return displayedName == null ? name : displayedName;
    }

    /**
     * Creates and stores an empty list on the first call and returns that same live list, so
     * additions made by callers are kept on this object. Every other collection getter in this
     * file follows the same pattern.
     */
    public List<TrackedObject> getParentObjects() {
        if (parentObjects == null) {
            parentObjects = new ArrayList<>();
        }
        return parentObjects;
    }

    public List<TrackedObject> getChildObjects() {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        return childObjects;
    }

    /**
     * Collects this object and every child reachable through childObjects at any depth. Because a
     * HashSet is used, the result has no fixed order, and objects with an equal id and equal
     * superclass state appear only once.
     */
    @JsonIgnore
    public List<TrackedObject> getAllChildObjectsWithCurrentObjectInFlatList() {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        Set<TrackedObject> allChildObjects = new HashSet<>();
        getChildObjectsHierarchically(this, allChildObjects);
        return new ArrayList<>(allChildObjects);
    }

    public List<Ticket> getTickets() {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    public List<String> getChildObjectIds() {
        if (childObjectIds == null) {
            childObjectIds = new ArrayList<>();
        }
        return childObjectIds;
    }

    public List<String> getParentObjectIds() {
        if (parentObjectIds == null) {
            parentObjectIds = new ArrayList<>();
        }
        return parentObjectIds;
    }

    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public List<CpiExternalConfiguration> getIflowCpiExternalConfigurationList() {
        if (iflowCpiExternalConfigurationList == null) {
            iflowCpiExternalConfigurationList = new ArrayList<>();
        }
        return iflowCpiExternalConfigurationList;
    }

    /**
     * Each of the three setters recomputes the combined keys from the current fields. Setting
     * externalId before or after swcId therefore gives the same keys once both are set.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
        this.externalIdAndSwcId = IrtUtils.joinIds(this.externalId, swcId);
    }

    public void setExternalVersionId(String externalVersionId) {
        this.externalVersionId = externalVersionId;
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(this.externalVersionId, swcId);
    }

    public void setSwcId(String swcId) {
        this.swcId = swcId;
        this.externalIdAndSwcId = IrtUtils.joinIds(externalId, this.swcId);
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(externalVersionId, this.swcId);
    }

    /**
     * Reading the flag may trigger parsing of additionalData, so malformed JSON surfaces here as a
     * DataDeserializationException. The method returns null when the object is not versioned, even
     * if version holds a value.
     */
    @JsonIgnore
    public String getVersionIfVersionedFlagIsTrue() {
        return this.getDeserializedAdditionalData().isVersioned() ? version : null;
    }

    /**
     * Parses once and then returns the same instance, so changes made to the returned object
     * persist in memory until setAdditionalData replaces the raw text.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Turns Jackson's checked exception into an unchecked DataSerializationException whose message
     * includes the object's toString.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TrackedObject model.", additionalData), ex);
        }
    }

    /**
     * Clearing the cache first ensures that the next getDeserializedAdditionalData parses this new
     * string instead of returning data parsed from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back to the raw string. If nothing was parsed yet, the getter first
     * parses the current string, so the result then matches the existing data.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * A null input yields a fresh empty AdditionalData rather than null. Unparseable text throws
     * DataDeserializationException with the text in its message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                       jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) :
                       new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TrackedObject model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Reads the raw field directly instead of through the cache getter, and overwrites any cached
     * instance along with the edits made to it.
     */
    public static void deserializeAdditionalData(TrackedObject trackedObject) {
        trackedObject.setDeserializedAdditionalData(deserializeAdditionalData(trackedObject.additionalData));
    }

    /**
     * StringUtils.join writes null parts as empty strings. For example, ("P", "S", "C") gives
     * "P|S|C" and (null, "S", "C") gives "|S|C", the same format that
     * extractName(CommunicationChannelID) produces.
     */
    public static String buildNameForProCommunicationChannel(String channelParty, String channelService, String channelName) {
        return StringUtils.join(Arrays.asList(channelParty, channelService, channelName), "|");
    }

    /**
     * String.format writes a null part as the text "null". For example, ("Flow1", "map.xsl") gives
     * "Flow1|map.xsl".
     */
    public static String buildNameForCpiOrApiMgmtResource(String iflowOrApiProxyName, String resourceName) {
        return String.format("%s|%s", iflowOrApiProxyName, resourceName);
    }

    /**
     * Returns the first non-empty token. StringUtils.split drops empty tokens, so "Flow1|map.xsl"
     * gives "Flow1", while a leading separator, as in "|map.xsl", gives "map.xsl".
     */
    public static String extractIFlowOrApiProxyNameFromResourceName(String cpiOrApiMgmtResourceName) {
        if (cpiOrApiMgmtResourceName != null) {
            return StringUtils.split(cpiOrApiMgmtResourceName, "|")[0];
        }
        return null;
    }

    /**
     * Returns the last non-empty path segment. "script/sub/a.groovy" and "script/sub/a.groovy/"
     * both give "a.groovy", and an input made only of slashes is returned unchanged.
     */
    public static String extractIFlowResourceNameFromFullName(String fullName) {
        String[] split = StringUtils.split(fullName, "/");
        if (split.length == 0) {
            return fullName;
        }
        return split[split.length - 1];
    }

    /**
     * Returns the text before the first dot, ignoring leading dots. "map.v2.xsl" gives "map" and
     * ".hidden" gives "hidden". An input with no tokens is returned as is.
     */
    public static String extractNameWithoutExtension(String name) {
        String[] split = StringUtils.split(name, ".");
        if (split.length == 0) {
            return name;
        }
        return split[0];
    }

    /**
     * Forms a pair with extractIFlowNameFromIFlowConfigurationName. "Orders" becomes "Orders iflow
     * configuration", and that method strips the suffix back off.
     */
    public static String buildNameForIFlowConfiguration(String iFlowName) {
        return String.format("%s iflow configuration", iFlowName);
    }

    /**
     * removeEnd strips the suffix only when it is present, so a name without it comes back
     * unchanged. A null input returns null.
     */
    public static String extractIFlowNameFromIFlowConfigurationName(String iFlowConfigurationName) {
        if (iFlowConfigurationName != null) {
            return StringUtils.removeEnd(iFlowConfigurationName, " iflow configuration");
        }
        return null;
    }

    /**
     * Uses the same pattern as the iflow configuration name, with a different suffix. For example,
     * "Orders" gives "Orders distribution configuration".
     */
    public static String buildNameForDistributionConfiguration(String iFlowName) {
        return String.format("%s distribution configuration", iFlowName);
    }

    /**
     * Produces the party|component|channel form that compare() matches against name and that
     * getCommunicationChannelIDFromName reverses. Null parts become empty strings, so they come
     * back as "" rather than null.
     */
    public static String extractName(CommunicationChannelID channelID) {
        return StringUtils.join(Arrays.asList(channelID.getPartyID(), channelID.getComponentID(), channelID.getChannelID()), "|");
    }

    /**
     * Fixes the field order as sender party, sender component, interface name, interface
     * namespace, receiver party, receiver component. getMessageHeaderIdFromName reads the parts
     * back in this same order.
     */
    public static String extractName(MessageHeaderID messageHeaderID) {
        return StringUtils.join(
            Arrays.asList(
                messageHeaderID.getSenderPartyID(),
                messageHeaderID.getSenderComponentID(),
                messageHeaderID.getInterfaceName(),
                messageHeaderID.getInterfaceNamespace(),
                messageHeaderID.getReceiverPartyID(),
                messageHeaderID.getReceiverComponentID()
            ),
            "|"
        );
    }

    /**
     * Produces party|component, which getCommunicationComponentIDFromName reverses.
     */
    public static String extractName(CommunicationComponentID componentID) {
        return StringUtils.join(Arrays.asList(componentID.getPartyID(), componentID.getComponentID()), "|");
    }

    /**
     * Copies the varargs into a mutable ArrayList before delegating.
     */
    public static String extractName(TrackedObjectType trackedObjectType, String... strings) {
        return extractName(trackedObjectType, new ArrayList<>(Arrays.asList(strings)));
    }

    /**
     * ICO, SENDER_AGREEMENT and RECEIVER_AGREEMENT share one branch, which swaps the elements at
     * indexes 2 and 3. Every other type joins all elements in the given order.
     */
    public static String extractName(TrackedObjectType trackedObjectType, List<String> keyElements) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (trackedObjectType) {
            case ICO, SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                // This branch needs at least six elements and ignores any beyond index 5. For
                // example, [a, b, c, d, e, f] gives "a|b|d|c|e|f". StringBuilder writes a null
                // element as "null", whereas the default branch's join writes it as empty.
                stringBuilder.append(keyElements.get(0)).append("|");
                stringBuilder.append(keyElements.get(1)).append("|");
                stringBuilder.append(keyElements.get(3)).append("|");
                stringBuilder.append(keyElements.get(2)).append("|");
                stringBuilder.append(keyElements.get(4)).append("|");
                stringBuilder.append(keyElements.get(5));
                return stringBuilder.toString();
            default:
                return StringUtils.join(keyElements, "|");
        }
    }

    /**
     * A null input gives "". A blank software component version gives an empty last part, so name
     * "MI_Order", namespace "urn:x" and no version give "MI_Order|urn:x|".
     */
    public static String extractName(DesignObjectID receiverInterfaceOrMapping) {
        if (receiverInterfaceOrMapping == null) {
            return "";
        }

        return String.format(
            "%s|%s|%s",
            receiverInterfaceOrMapping.getName(),
            receiverInterfaceOrMapping.getNamespace(),
            StringUtils.defaultIfBlank(receiverInterfaceOrMapping.getSoftwareComponentVersionID(), "")
        );
    }

    /**
     * Builds the same three-part name as extractName(DesignObjectID), except that every dash is
     * removed from the software component version id.
     */
    public static String extractNameAndTrimDashesInGuid(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return "";
        }

        String name = designObjectID.getName();
        String namespace = designObjectID.getNamespace();

        String softwareComponentVersionID = StringUtils.defaultIfBlank(designObjectID.getSoftwareComponentVersionID(), "");
        // replaceAll treats "-" as a regex, and it matches only the literal dash. For example,
        // "ab-cd-ef" becomes "abcdef".
        softwareComponentVersionID = softwareComponentVersionID.replaceAll("-", "");

        return String.format("%s|%s|%s", name, namespace, softwareComponentVersionID);
    }

    /**
     * splitPreserveAllTokens keeps empty parts, so "|S|C" gives party "", component "S" and
     * channel "C". The name must contain at least two separators, and tokens after the third are
     * ignored.
     */
    public static CommunicationChannelID getCommunicationChannelIDFromName(String name) {
        String[] separatedChannelParts = StringUtils.splitPreserveAllTokens(name, "|");
        return CommunicationChannelID.builder()
            .partyID(separatedChannelParts[0])
            .componentID(separatedChannelParts[1])
            .channelID(separatedChannelParts[2])
            .build();
    }

    /**
     * Reads the first three entries as party, component and channel, so the array needs at least
     * three elements.
     */
    public static CommunicationChannelID getCommunicationChannelIDFromKeyElements(String[] keyElements) {
        return CommunicationChannelID.builder()
            .partyID(keyElements[0])
            .componentID(keyElements[1])
            .channelID(keyElements[2])
            .build();
    }

    /**
     * Keeps empty tokens as in the channel parser. At least one separator is required.
     */
    public static CommunicationComponentID getCommunicationComponentIDFromName(String name) {
        String[] separatedComponentParts = StringUtils.splitPreserveAllTokens(name, "|");
        return CommunicationComponentID.builder()
            .partyID(separatedComponentParts[0])
            .componentID(separatedComponentParts[1])
            .build();
    }

    /**
     * Expects the six-part order written by extractName(MessageHeaderID). Empty parts are kept, so
     * a name with fewer than five separators cannot be parsed.
     */
    public static MessageHeaderID getMessageHeaderIdFromName(String name) {
        String[] separatedMessageHeaderIdParts = StringUtils.splitPreserveAllTokens(name, "|");
        return MessageHeaderID.builder()
            .senderPartyID(separatedMessageHeaderIdParts[0])
            .senderComponentID(separatedMessageHeaderIdParts[1])
            .interfaceName(separatedMessageHeaderIdParts[2])
            .interfaceNamespace(separatedMessageHeaderIdParts[3])
            .receiverPartyID(separatedMessageHeaderIdParts[4])
            .receiverComponentID(separatedMessageHeaderIdParts[5])
            .build();
    }

    /**
     * Maps each of the four resource types to its shared variant, for example SCRIPT to
     * SHARED_SCRIPT. Any other type, including a type that is already shared, throws
     * IllegalArgumentException.
     */
    public static TrackedObjectType getSharedObjectType(TrackedObjectType trackedObjectType) {
        TrackedObjectType type;
        switch (trackedObjectType) {
            case MAPPING:
                type = TrackedObjectType.SHARED_MAPPING;
                break;
            case SCRIPT:
                type = TrackedObjectType.SHARED_SCRIPT;
                break;
            case ARCHIVE:
                type = TrackedObjectType.SHARED_ARCHIVE;
                break;
            case SCHEMA:
                type = TrackedObjectType.SHARED_SCHEMA;
                break;
            default:
                throw new IllegalArgumentException("Shared resource type available only for resources with types: Mapping, Script, Archive, Schema");
        }
        return type;
    }

    /**
     * Compares the exact pipe-joined channel name. name must be non-null, since compareTo is
     * called on it, and compareTo returning 0 is equivalent to the strings being equal.
     */
    public boolean compare(CommunicationChannelID channelID) {
        return this.name.compareTo(TrackedObject.extractName(channelID)) == 0;
    }

    /**
     * Tests membership of objectType in the set returned by
     * TrackedObjectType.getCpiSharedResourceTypes().
     */
    public boolean isSharedResource() {
        return TrackedObjectType.getCpiSharedResourceTypes().contains(this.objectType);
    }

    /**
     * Requires the same runtime class, so an instance of a subclass never equals a plain
     * TrackedObject. After that, only superclass equality and id decide.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrackedObject trackedObject = (TrackedObject) o;
        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(id, trackedObject.id)
            .isEquals();
    }

    /**
     * Hashes the same inputs that equals compares, so objects that are equal also have equal
     * hashes when they are used in the HashSet during child flattening.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(id)
            .toHashCode();
    }

    /**
     * Type-specific extra data stored as JSON in additionalData. Lombok's equals and hashCode call
     * the getters, and the lazy getters turn null collections into empty ones. As a result, an
     * instance with a null list equals one with an empty list, and comparing them changes that
     * field from null to an empty collection.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AdditionalData implements Serializable {

        private String systemId;

        private String externalObjectId;

        private String externalVersionId;

        @Deprecated
        private String iFlowDisplayedName;

        private String linkToRemoteObject;

        private List<SenderMetadata> senderMetadataList;

        private List<ReceiverMetadata> receiverMetadataList;

        private List<String> finishingModelStepIds;

        private Map<String, String> modelStepIdToName;

        private List<String> sendStepIds;

        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

        private String fingerprint;

        private String partnerId;

        private AdditionalAttributes additionalAttributes;

        //RUNTIME_ARTIFACT
        private Set<CpiArtifactReference> artifactReferences;

        private Set<CpiArtifactReference> notFoundArtifactReferences;

        private Set<CpiArtifactReference> notSupportedArtifactReferences;

        private String runtimeArtifactVersion;

        private String runtimeArtifactId;

        private List<CpiExternalConfiguration> deployedArtifactExternalizedProperties;

        private String deployedBy;

        private Date deployedOn;

        private String undeployedBy;

        private Date undeployedOn;

        private String runtimeStatus;

        //PACKAGE
        private String packageExternalId;

        private String packageTechnicalName;

        private String packageDisplayedName;

        //XSD_SCHEMA, WSDL_SCHEMA
        private String xmlNamespace;

        //ARCHIVE
        private String cpiArtifactArchiveId;

        private String artifactDescription;

        private String packageVendor;

        private String packageShortDescription;

        private List<CustomTag> customTags;

        //PACKAGE_DOCUMENTATION
        private String documentDescription;

        private String fileName;

        private String contentType;

        private String url;

        //API_PROXY

        private String apiProxyTitle;

        private String apiProxyApiType;

        private String apiProxyBaseUrl;

        private String apiProxyDeploymentStatus;

        private String apiProxyArchiveId;

        //IFLOW
        private boolean changed;

        private boolean versioned;

        private boolean hasGarravanPolicies;

        //KEY_VALUE_MAP
        private String keyValueMapName;

        @Deprecated
        private Set<String> linkedTrackedObjectExternalVersionIds;

        private Set<String> linkedTrackedObjectExternalVersionAndSwcIds;

        private String transportRequestId;

        private List<XiReferenceMetadata> xiReferenceMetadataList;

        private Set<LinkToTrackedObjectByName> linkedTrackedObjectNames;

        //CHANNEL_INFO
        private String readPayloadRequestParameters;

        //CHANNEL_INFO
        private ChannelInfo channelInfo;

        private Boolean wildcardReceiver;

        private Boolean useGlobalStagingConfiguration;

        private Boolean useGlobalLoggingConfiguration;

        private String stagingOptions;

        private String loggingOptions;

        private List<ReceiverInterfaces> receiverInterfaces;

        //DISTRIBUTION_CONFIGURATION
        private List<OutboundProcessing> outboundProcessingList;

        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;

        //OPERATION_MAPPING
        private String requestMessageName;

        private Boolean synchronousOperation;

        private ExternalDefinitionCategory category;

        private boolean hasExternalImports;

        //OPERATION_MAPPING
        private List<OperationMappingParameter> operationMappingParameters;

        private String multiplicity;

        private String idocRootElementValue;

        private String sourcePiTrackedObjectId;

        private String cpiFunctionLibrariesOid;

        private Date tpmObjectCreatedAt;

        private String tpmObjectCreatedBy;

        private Set<String> targetAddresses;

        private String cloudAgreementId;

        private String customMappingIFlowUrl;

        private String preIFlowUrl;

        private String postIFlowUrl;

        //MIGRATED_B2B_SCENARIO
        private MigMetadata senderMigMetadata;
        private MigMetadata receiverMigMetadata;

        //MIGRATED_B2B_SCENARIO
        private MagMetadata magMetadata;

        //MIGRATED_B2B_SCENARIO
        private CommunicationChannelTemplateMetadata senderCommunicationChannelMetadata;
        private CommunicationChannelTemplateMetadata receiverCommunicationChannelMetadata;

        //MIGRATED_B2B_SCENARIO
        private String senderSystemPurpose;

        //MIGRATED_B2B_SCENARIO
        private String receiverSystemPurpose;

        //MIGRATED_B2B_SCENARIO
        private B2BScenarioMetadata.Direction b2bScenarioDirection;

        //MIGRATED_B2B_SCENARIO
        private String initiator;

        //MIGRATED_B2B_SCENARIO
        private String reactor;

        //MIGRATED_B2B_SCENARIO
        private boolean activated;

        private String updateStatus;

        //TPM SCENARIOS
        private String tpmBusinessEntityShortName;

        private String tpmBusinessEntityUrl;

        private String tpmObjectCountry;

        private String parentCompanyId;

        private String b2bScenarioDetailsId;

        private String integrationAdvisoryObjectStatus;

        private MigrationVendor migrationVendor;

        private String changedByFromApi;

        //VIRTUAL_IFLOW
        private List<String> interfaceDeterminationUrls;

        //VIRTUAL_IFLOW
        private List<String> embeddedInterfaceDeterminationUrls;

        private TrackedObjectType parentObjectType;

        private String runtimeLocationId;

        @Deprecated
        private Boolean needToUpdateForcibly;

        /**
         * Like the other collection getters here, this one stores the empty set it creates, so
         * items a caller adds are kept on this object.
         */
        @Deprecated
        public Set<String> getLinkedTrackedObjectExternalVersionIds() {
            if (linkedTrackedObjectExternalVersionIds == null) {
                linkedTrackedObjectExternalVersionIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionIds;
        }

        public Set<String> getLinkedTrackedObjectExternalVersionAndSwcIds() {
            if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
                linkedTrackedObjectExternalVersionAndSwcIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionAndSwcIds;
        }

        public Set<LinkToTrackedObjectByName> getLinkedTrackedObjectNames() {
            if (linkedTrackedObjectNames == null) {
                linkedTrackedObjectNames = new HashSet<>();
            }
            return linkedTrackedObjectNames;
        }

        public List<XiReferenceMetadata> getXiReferenceMetadataList() {
            if (xiReferenceMetadataList == null) {
                xiReferenceMetadataList = new ArrayList<>();
            }
            return xiReferenceMetadataList;
        }

        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }

        public List<ReceiverMetadata> getReceiverMetadataList() {
            if (receiverMetadataList == null) {
                receiverMetadataList = new ArrayList<>();
            }
            return receiverMetadataList;
        }

        public List<String> getFinishingModelStepIds() {
            if (finishingModelStepIds == null) {
                finishingModelStepIds = new ArrayList<>();
            }
            return finishingModelStepIds;
        }

        public Map<String, String> getModelStepIdToName() {
            if (modelStepIdToName == null) {
                modelStepIdToName = new HashMap<>();
            }
            return modelStepIdToName;
        }

        public List<String> getSendStepIds() {
            if (sendStepIds == null) {
                sendStepIds = new ArrayList<>();
            }
            return sendStepIds;
        }

        public Set<CpiArtifactReference> getArtifactReferences() {
            if (artifactReferences == null) {
                artifactReferences = new LinkedHashSet<>();
            }
            return artifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setArtifactReferences(Set<CpiArtifactReference> artifactReferences) {
            this.artifactReferences = artifactReferences;
        }

        public Set<CpiArtifactReference> getNotFoundArtifactReferences() {
            if (notFoundArtifactReferences == null) {
                notFoundArtifactReferences = new LinkedHashSet<>();
            }
            return notFoundArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotFoundArtifactReferences(Set<CpiArtifactReference> notFoundArtifactReferences) {
            this.notFoundArtifactReferences = notFoundArtifactReferences;
        }

        public Set<CpiArtifactReference> getNotSupportedArtifactReferences() {
            if (notSupportedArtifactReferences == null) {
                notSupportedArtifactReferences = new LinkedHashSet<>();
            }
            return notSupportedArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotSupportedArtifactReferences(Set<CpiArtifactReference> notSupportedArtifactReferences) {
            this.notSupportedArtifactReferences = notSupportedArtifactReferences;
        }

        @JsonIgnore
        public Set<String> getModelStepIds() {
            return getModelStepIdToName().keySet();
        }

        public List<OperationMappingParameter> getOperationMappingParameters() {
            if (operationMappingParameters == null) {
                operationMappingParameters = new ArrayList<>();
            }
            return operationMappingParameters;
        }

        /**
         * Returns null for an unknown step id.
         */
        public String getStepNameByModelStepId(String modelStepId) {
            return getModelStepIdToName().get(modelStepId);
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setTargetAddresses(Set<String> targetAddresses) {
            this.targetAddresses = targetAddresses;
        }

        public Set<String> getTargetAddresses() {
            if (targetAddresses == null) {
                targetAddresses = new LinkedHashSet<>();
            }
            return targetAddresses;
        }

        public List<String> getInterfaceDeterminationUrls() {
            if (interfaceDeterminationUrls == null) {
                interfaceDeterminationUrls = new ArrayList<>();
            }
            return interfaceDeterminationUrls;
        }

        public List<CpiExternalConfiguration> getDeployedArtifactExternalizedProperties() {
            if (deployedArtifactExternalizedProperties == null) {
                deployedArtifactExternalizedProperties = new ArrayList<>();
            }
            return deployedArtifactExternalizedProperties;
        }

        /**
         * Copies only the fields listed below; every other field keeps its current value.
         * other.artifactReferences is read through its getter, so a null there gives an empty
         * set. targetAddresses is shared by reference, not copied.
         */
        public void mergeAdditionalData(AdditionalData other) {
            // Every listed field is overwritten, including with null, so this replaces values
            // rather than filling in gaps. other must be non-null.
            packageExternalId = other.packageExternalId;
            packageTechnicalName = other.packageTechnicalName;
            packageDisplayedName = other.packageDisplayedName;
            versioned = other.versioned;
            documentDescription = other.documentDescription;
            changed = other.changed;
            linkToRemoteObject = other.linkToRemoteObject;
            // Copying into a new set means that later adds or removes on either object's set do
            // not affect the other. The elements themselves are still the same objects.
            artifactReferences = new LinkedHashSet<>(other.getArtifactReferences());
            apiProxyBaseUrl = other.apiProxyBaseUrl;
            hasGarravanPolicies = other.hasGarravanPolicies;
            targetAddresses = other.targetAddresses;
            integrationAdvisoryObjectStatus = other.integrationAdvisoryObjectStatus;
            cloudAgreementId = other.cloudAgreementId;
            customMappingIFlowUrl = other.customMappingIFlowUrl;
            preIFlowUrl = other.preIFlowUrl;
            postIFlowUrl = other.postIFlowUrl;
            senderMigMetadata = other.senderMigMetadata;
            receiverMigMetadata = other.receiverMigMetadata;
            magMetadata = other.magMetadata;
            senderCommunicationChannelMetadata = other.senderCommunicationChannelMetadata;
            receiverCommunicationChannelMetadata = other.receiverCommunicationChannelMetadata;
            senderSystemPurpose = other.senderSystemPurpose;
            receiverSystemPurpose = other.receiverSystemPurpose;
            b2bScenarioDirection = other.b2bScenarioDirection;
            initiator = other.initiator;
            reactor = other.reactor;
            activated = other.activated;
            updateStatus = other.updateStatus;
            tpmBusinessEntityShortName = other.tpmBusinessEntityShortName;
            tpmBusinessEntityUrl = other.tpmBusinessEntityUrl;
            tpmObjectCountry = other.tpmObjectCountry;
            parentCompanyId = other.parentCompanyId;
            b2bScenarioDetailsId = other.b2bScenarioDetailsId;
            tpmObjectCreatedAt = other.tpmObjectCreatedAt;
            tpmObjectCreatedBy = other.tpmObjectCreatedBy;
        }

        /**
         * Describes a link to another tracked object by type, name and direction. Lombok's equals
         * and hashCode include ownerTrackedObjectId, so two links that differ only in owner both
         * stay in a set. Changing a field after insertion can hide the link from set lookups.
         */
        @Getter
        @Setter
        @EqualsAndHashCode
        @NoArgsConstructor
        @ToString
        public static class LinkToTrackedObjectByName implements Serializable {

            private TrackedObjectType objectType;

            private String name;

            private boolean parent;

            private String versionId;

            /**
             * Holds the id of the tracked object that owns this link. It is not written to JSON,
             * so after parsing it is null until code sets it.
             */
            @JsonIgnore
            private String ownerTrackedObjectId;

            /**
             * Leaves versionId and ownerTrackedObjectId null. Jackson uses the no-argument
             * constructor instead.
             */
            public LinkToTrackedObjectByName(TrackedObjectType objectType, String name, boolean parent) {
                this.objectType = objectType;
                this.name = name;
                this.parent = parent;
            }

            @JsonIgnore
            public LinkToTrackedObjectByName getSelf() {
                return this;
            }

        }
    }


    /**
     * Plain serializable holder of a parameter's name and type details, stored in
     * operationMappingParameters.
     */
    @Getter
    @Setter
    @ToString
    public static class OperationMappingParameter implements Serializable {

        private String name;

        private String elementType;
        private String adapterMetadataType;

    }

    /**
     * Holds a short id, version and revision record. It has no equals override, so two instances
     * are equal only if they are the same object.
     */
    @Getter
    @Setter
    public static class TrackedObjectIFlowShortData {

        private String id;

        private String version;

        private int revision;

        @Override
        public String toString() {
            return "TrackedObject.TrackedObjectIFlowShortData(id=" + this.getId() + ", version=" + this.getVersion() + ", revision=" + this.getRevision() + ")";
        }
    }

    @JsonIgnore
    public TrackedObject getSelf() {
        return this;
    }

    /**
     * Depth-first walk that records each node before visiting its children. For example, with A→B
     * and B→A, A is added, then B is added, and B's child A is already present, so the walk stops
     * with {A, B}.
     */
    private void getChildObjectsHierarchically(TrackedObject parent, Set<TrackedObject> childObjects) {
        childObjects.add(parent);
        for (TrackedObject childObject : parent.getChildObjects()) {
            // The contains check is what makes the recursion stop on cycles and stops shared
            // descendants from being visited twice.
            if (!childObjects.contains(childObject)) {
                getChildObjectsHierarchically(childObject, childObjects);
            }
        }
    }

    /**
     * Uses getDisplayedName, so the short info carries name when no displayed name is set.
     */
    public TrackedObjectShortInfo toTrackedObjectShortInfo() {
        return new TrackedObjectShortInfo(
            this.id,
            this.name,
            this.getDisplayedName(),
            this.agentId,
            this.objectType,
            this.swcName,
            this.groupId,
            this.version,
            this.deleted
        );
    }

    /**
     * A new object starts with the field defaults: not deleted, revision 1 and a ticket count of
     * 0. All collections stay null until their getters are called.
     */
    public TrackedObject() {
    }
}
