/*
 * Synchronizes one partner directory object by handing a payload loader and a file extension to
 * the shared payload synchronizer. String parameters load as UTF-8 text and binary parameters as
 * decoded Base64. For binary parameters, any ProcessDirect addresses are extracted into the
 * additional data of the new version. Partners and alternative partners load as a small JSON
 * document of their identifiers.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.license.ProductLicense;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectSynchronizationService {

    // ProcessDirect addresses in an interface or receiver determination document.
    private static final Pattern PROCESS_DIRECT_ADDRESS = Pattern.compile(">\\s*(/[^<\\s]+)\\s*<");

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;
    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;
    /**
     * Its own mapper instance, used only for the identifier JSON of partners.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public CttObjectSynchronizationResult syncPartnerDirectoryObject(
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // Binary parameters are stored as xml, string parameters as txt, and every other type as
        // json.
        String extension = objectType == TrackedObjectType.BINARY_PARAMETER ? "xml" : objectType == TrackedObjectType.STRING_PARAMETER ? "txt" : "json";
        return payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> loadPayload(newVersion, objectType, agent),
            extension,
            productLicense,
            batchMode
        );
    }

    private byte[] loadPayload(TrackedObject trackedObject, TrackedObjectType objectType, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Both partner id and parameter id are parsed from the tracked object's name, which
        // carries them together.
        String pid = PartnerDirectoryUtils.retrievePidFromName(trackedObject.getName());
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(trackedObject.getName());
        switch (objectType) {
            case STRING_PARAMETER -> {
                PartnerDirectoryParameter parameter = partnerDirectoryClient.retrieveStringParameter(paramId, pid, requestContext)
                    .orElseThrow(() -> new ApplicationException(String.format("String parameter %s wasn't found", trackedObject.getName())));
                // A parameter without a value yields an empty payload rather than an error.
                return parameter.getValue() != null ? parameter.getValue().getBytes(StandardCharsets.UTF_8) : new byte[0];
            }
            case BINARY_PARAMETER -> {
                PartnerDirectoryParameter parameter = partnerDirectoryClient.retrieveBinaryParameter(paramId, pid, requestContext)
                    .orElseThrow(() -> new ApplicationException(String.format("Binary parameter %s wasn't found", trackedObject.getName())));
                byte[] value = decodeBinaryValue(parameter.getValue());
                // The addresses are taken from the decoded bytes and written onto the new version
                // before the payload returns.
                initDeterminationUrls(trackedObject, paramId, value);
                return value;
            }
            default -> {
                // Partners and alternative partners have no content beyond their identifiers.
                Map<String, String> identifiers = new LinkedHashMap<>();
                identifiers.put("name", trackedObject.getName());
                identifiers.put("partnerId", trackedObject.getDeserializedAdditionalData().getPartnerId());
                try {
                    return jsonMapper.writeValueAsBytes(identifiers);
                } catch (JsonProcessingException ex) {
                    throw new ApplicationException(ex);
                }
            }
        }
    }

    /**
     * The MIME decoder tolerates line breaks in the value. A value that still fails to decode is
     * kept as its raw UTF-8 text, and null becomes an empty array.
     */
    private static byte[] decodeBinaryValue(String value) {
        if (value == null) {
            return new byte[0];
        }
        try {
            return Base64.getMimeDecoder().decode(value);
        } catch (IllegalArgumentException ex) {
            return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    // The addresses let the linking find the iFlows that an interface or receiver determination
    // routes to.
    private static void initDeterminationUrls(TrackedObject trackedObject, String paramId, byte[] value) {
        boolean interfaceDetermination = PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(paramId);
        boolean receiverDetermination = PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingParamId(paramId);
        // Parameters of any other kind keep their additional data untouched.
        if (!interfaceDetermination && !receiverDetermination) {
            return;
        }
        List<String> urls = new ArrayList<>();
        // Matches text between '>' and '<' that starts with '/' and has no inner whitespace. For
        // example, "<Address> /orders/in </Address>" yields "/orders/in".
        Matcher matcher = PROCESS_DIRECT_ADDRESS.matcher(new String(value, StandardCharsets.UTF_8));
        while (matcher.find()) {
            urls.add(matcher.group(1));
        }
        // If both checks match, the interface determination field is the one set.
        if (interfaceDetermination) {
            trackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(urls);
        } else {
            trackedObject.getDeserializedAdditionalData().setEmbeddedInterfaceDeterminationUrls(urls);
        }
        // Serialized so the addresses are stored with the new version.
        trackedObject.serializeAdditionalData();
    }
}
