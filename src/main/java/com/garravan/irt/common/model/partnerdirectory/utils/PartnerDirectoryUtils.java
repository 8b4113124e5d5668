/*
 * Builds and takes apart the names of Partner Directory tracked objects, and supplies predicates
 * that pick out pipeline parameters by type and param id. The create methods join parts with "|",
 * and the retrieve methods split at the first "|". Alternative partners are the exception: their
 * pid comes from additional data, and their id is parsed by AlternativePartnerKey. The identify
 * methods compare param ids with fixed ids or prefixes, and the predicates combine those checks
 * with a type test.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of Partner Directory tracked objects: "pid|id" for parameters and "agency|scheme|id" for
 * alternative partners. The parameter ids follow the Cloud Integration pipeline: binary
 * "receiverDetermination" and "interfaceDetermination_<receiver>", string
 * "InboundConversionEndpoint" and "OutboundConversionEndpoint_<receiver>_<interface>".
 */
public final class PartnerDirectoryUtils {

    /**
     * Names are split at the first occurrence of this separator, so the pid part must not contain
     * it, while the param id may.
     */
    private static final String SEPARATOR = "|";

    private static final String RECEIVER_DETERMINATION_PARAM_ID = "receiverDetermination";
    private static final String INTERFACE_DETERMINATION_PARAM_ID_PREFIX = "interfaceDetermination_";
    private static final String INBOUND_CONVERSION_ENDPOINT_PARAM_ID = "InboundConversionEndpoint";
    private static final String OUTBOUND_CONVERSION_ENDPOINT_PARAM_ID_PREFIX = "OutboundConversionEndpoint_";

    private PartnerDirectoryUtils() {
    }

    /**
     * For example, pid "P1" and param id "receiverDetermination" give "P1|receiverDetermination";
     * a null part becomes the text "null" through string concatenation.
     */
    public static String createTrackedObjectNameFromPdIdentifiers(String pid, String paramId) {
        return pid + SEPARATOR + paramId;
    }

    /**
     * This mirrors AlternativePartnerKey.prepareAlternativePartnerKey, which splits the result
     * back into three parts.
     */
    public static String createTrackedObjectNameFromAlternativePartnerIdentifiers(String agency, String scheme, String id) {
        return agency + SEPARATOR + scheme + SEPARATOR + id;
    }

    public static String retrievePidFromName(String objectName) {
        // Returns the text before the first "|". A name without "|" comes back whole, and null
        // gives null.
        return StringUtils.substringBefore(objectName, SEPARATOR);
    }

    public static String retrieveParamIdFromName(String objectName) {
        // Returns the text after the first "|", so "P1|a|b" gives "a|b". A name without "|" gives
        // an empty string, and null gives null.
        return StringUtils.substringAfter(objectName, SEPARATOR);
    }

    /**
     * An alternative partner keeps its pid in the additional data, its name holds agency, scheme
     * and id.
     */
    public static String retrievePid(TrackedObject trackedObject) {
        // The type is checked first because an alternative partner's name starts with its agency,
        // not its pid.
        if (TrackedObjectType.ALTERNATIVE_PARTNER.equals(trackedObject.getObjectType())) {
            return trackedObject.getDeserializedAdditionalData().getPartnerId();
        }
        return retrievePidFromName(trackedObject.getName());
    }

    public static String retrieveParamIdFromName(TrackedObject trackedObject) {
        if (TrackedObjectType.ALTERNATIVE_PARTNER.equals(trackedObject.getObjectType())) {
            // Only the third part of "agency|scheme|id" is returned, whereas the generic split
            // would give "scheme|id".
            return AlternativePartnerKey.prepareAlternativePartnerKey(trackedObject.getName()).getId();
        }
        return retrieveParamIdFromName(trackedObject.getName());
    }

    public static boolean identifyReceiverDeterminationObjectUsingParamId(String paramId) {
        // An exact, case-sensitive match; calling equals on the constant makes a null param id a
        // non-match.
        return RECEIVER_DETERMINATION_PARAM_ID.equals(paramId);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingParamId(String paramId) {
        // The null check is needed because startsWith would throw on null; for example,
        // "interfaceDetermination_R1" matches.
        return paramId != null && paramId.startsWith(INTERFACE_DETERMINATION_PARAM_ID_PREFIX);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingName(String objectName) {
        // "P1|interfaceDetermination_R1" matches; a name without "|" yields an empty param id and
        // so no match.
        return identifyInterfaceDeterminationObjectUsingParamId(retrieveParamIdFromName(objectName));
    }

    public static boolean identifyInboundConversionEndpointUsingParamId(String paramId) {
        return INBOUND_CONVERSION_ENDPOINT_PARAM_ID.equals(paramId);
    }

    public static Predicate<TrackedObject> createInterfaceDeterminationCriteria() {
        // Only binary parameters qualify; a string parameter with the same id is ignored.
        return trackedObject -> TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())
            && identifyInterfaceDeterminationObjectUsingName(trackedObject.getName());
    }

    public static Predicate<TrackedObject> createReceiverDeterminationCriteria() {
        // "P1|receiverDetermination" matches only exactly; "P1|receiverDetermination_x" does not.
        return trackedObject -> TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())
            && identifyReceiverDeterminationObjectUsingParamId(retrieveParamIdFromName(trackedObject.getName()));
    }

    /**
     * String parameters holding the ProcessDirect address of a pipeline step, through which they
     * link to iFlows.
     */
    public static Predicate<TrackedObject> createLinkingCriteriaForStringParameters() {
        return trackedObject -> {
            // Non-string parameters are rejected before the name is parsed.
            if (!TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType())) {
                return false;
            }
            String paramId = retrieveParamIdFromName(trackedObject.getName());
            // Matches the inbound id exactly, or any id that starts with the outbound prefix, such
            // as "OutboundConversionEndpoint_R1_I1".
            return identifyInboundConversionEndpointUsingParamId(paramId)
                || (paramId != null && paramId.startsWith(OUTBOUND_CONVERSION_ENDPOINT_PARAM_ID_PREFIX));
        };
    }
}
