/*
 * Writes, removes and previews Partner Directory entries on a target Cloud Integration tenant
 * through PartnerDirectoryClient. Each call made for a migration builds its RequestContext from
 * the context's target agent and takes the partner id from the context's migration options.
 * Uploads are upserts: the parameter is retrieved first, then updated if present or created if
 * not. Each upload, and each deletion that actually removes something, is logged as progress on
 * the context. Determination XSLTs are assembled as strings from receiver and interface settings
 * and the integrated configuration, then either stored as binary parameters or diffed against the
 * stored one without writing.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterUpdateRequest;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildInterfaceDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;

/**
 * The Partner Directory entries through which the pipeline routes a migrated scenario: the
 * alternative partner that finds the partner id from the sender name and interface, and the
 * receiver and interface determinations as string parameters (P2P) or XSLTs (binary parameters).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryService {

    /**
     * Scheme under which alternative partners are keyed, together with the sender name and sender
     * interface.
     */
    private static final String SENDER_INTERFACE_SCHEME = "SenderInterface";
    /**
     * The same id names both the string and the binary receiver determination; the two are told
     * apart only by which parameter type is read or written.
     */
    private static final String RECEIVER_DETERMINATION = "receiverDetermination";
    /**
     * Joined with a receiver service name, giving one interface determination parameter per
     * service.
     */
    private static final String INTERFACE_DETERMINATION_PREFIX = "interfaceDetermination_";
    private static final String INBOUND_CONVERSION_ENDPOINT = "InboundConversionEndpoint";
    /**
     * Content type sent with every binary parameter this class uploads.
     */
    private static final String XSL_CONTENT_TYPE = "xsl";

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;
    private final AgentDao agentDao;
    private final MigrationUtilsService migrationUtilsService;
    private final DiffHelper diffHelper;

    /**
     * Only written into the progress message of an interface determination deletion; it does not
     * change what is deleted.
     */
    public enum ParameterDeletionReason {
        EXCLUDED_RECEIVER,
        DIFFERENT_XSLT_MODE
    }

    /**
     * Builds its own request context from the given agent, so it can be called with an agent
     * alone, outside a migration process.
     */
    public Optional<AlternativePartner> retrieveAlternativePartner(MigrationOptions migrationOptions, Agent targetAgent) {
        return partnerDirectoryClient.retrieveAlternativePartner(
            migrationOptions.getSenderName(), SENDER_INTERFACE_SCHEME, migrationOptions.getSenderInterface(),
            requestContextCreationService.createRequestContext(targetAgent)
        );
    }

    public void createAlternativePartner(MigrationProcessContext migrationProcessContext) {
        MigrationOptions migrationOptions = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions();
        RequestContext requestContext = requestContext(migrationProcessContext);
        // The lookup decides between update and create, so repeated runs point the same sender
        // name and interface at the current partner id.
        Optional<AlternativePartner> alternativePartner = retrieveAlternativePartner(migrationOptions, migrationProcessContext.getTargetAgent());
        if (alternativePartner.isPresent()) {
            partnerDirectoryClient.updateAlternativePartner(
                migrationOptions.getSenderName(), SENDER_INTERFACE_SCHEME, migrationOptions.getSenderInterface(),
                new AlternativePartnerUpdateRequest(migrationOptions.getPartnerId()), requestContext
            );
        } else {
            partnerDirectoryClient.createAlternativePartner(new AlternativePartnerCreationRequest(
                migrationOptions.getSenderName(), SENDER_INTERFACE_SCHEME, migrationOptions.getSenderInterface(), migrationOptions.getPartnerId()
            ), requestContext);
        }
        migrationProcessContext.logProgress(String.format("Alternative partner of partner '%s' is uploaded", migrationOptions.getPartnerId()));
    }

    public void uploadReceiverDeterminationStringParameter(MigrationProcessContext migrationProcessContext, String serviceName) {
        // The string form of the receiver determination holds just the receiver service name.
        uploadStringParameter(migrationProcessContext, RECEIVER_DETERMINATION, serviceName);
    }

    public void uploadInterfaceDeterminationStringParameter(MigrationProcessContext migrationProcessContext, String serviceName, String url) {
        // Stores the URL of the outbound iFlow for this service under interfaceDetermination_ plus
        // the service name.
        uploadStringParameter(migrationProcessContext, interfaceDeterminationId(serviceName), url);
    }

    public void uploadInboundConversionEndpoint(MigrationProcessContext migrationProcessContext, String url) {
        // Stored under a fixed id, so a partner has a single inbound conversion endpoint URL that
        // each upload overwrites.
        uploadStringParameter(migrationProcessContext, INBOUND_CONVERSION_ENDPOINT, url);
    }

    public void uploadReceiverDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        List<ReceiverSettings> receiverSettingsList,
        IntegratedConfiguration750 integratedConfiguration,
        boolean singleXslt
    ) {
        // With singleXslt each receiver entry also carries its interfaces, so this one parameter
        // also covers interface determination.
        uploadBinaryParameter(migrationProcessContext, RECEIVER_DETERMINATION,
            buildReceiverDeterminationXslt(receiverSettingsList, integratedConfiguration, singleXslt));
    }

    public void uploadInterfaceDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        List<InterfaceSettings> interfaceSettingsList,
        IntegratedConfiguration750 integratedConfiguration
    ) {
        // The XSLT lists only the interfaces of this one service; interfaces filters out excluded
        // ones and those without iFlow data.
        uploadBinaryParameter(migrationProcessContext, interfaceDeterminationId(serviceName),
            buildInterfaceDeterminationXslt(serviceName, interfaceSettingsList, integratedConfiguration));
    }

    public void deleteReceiverDeterminationStringParameterIfExists(MigrationProcessContext migrationProcessContext) {
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        // Checking first makes deletion a no-op when the parameter is absent, and progress is
        // logged only when something was removed.
        if (partnerDirectoryClient.retrieveStringParameter(RECEIVER_DETERMINATION, pid, requestContext).isPresent()) {
            partnerDirectoryClient.deleteStringParameter(RECEIVER_DETERMINATION, pid, requestContext);
            migrationProcessContext.logProgress(String.format("String parameter '%s' of partner '%s' is deleted", RECEIVER_DETERMINATION, pid));
        }
    }

    public void deleteReceiverDeterminationBinaryParameterIfExists(MigrationProcessContext migrationProcessContext) {
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        // Same check-then-delete as the string variant, applied to the binary parameter under the
        // same id.
        if (partnerDirectoryClient.retrieveBinaryParameter(RECEIVER_DETERMINATION, pid, requestContext).isPresent()) {
            partnerDirectoryClient.deleteBinaryParameter(RECEIVER_DETERMINATION, pid, requestContext);
            migrationProcessContext.logProgress(String.format("Binary parameter '%s' of partner '%s' is deleted", RECEIVER_DETERMINATION, pid));
        }
    }

    public void deleteInterfaceDeterminationStringParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        ParameterDeletionReason parameterDeletionReason
    ) {
        String id = interfaceDeterminationId(serviceName);
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        // The reason appears only in the log text, e.g. "String parameter
        // 'interfaceDetermination_BS_SHOP' of partner 'P1' is deleted (EXCLUDED_RECEIVER)".
        if (partnerDirectoryClient.retrieveStringParameter(id, pid, requestContext).isPresent()) {
            partnerDirectoryClient.deleteStringParameter(id, pid, requestContext);
            migrationProcessContext.logProgress(String.format("String parameter '%s' of partner '%s' is deleted (%s)", id, pid, parameterDeletionReason));
        }
    }

    public void deleteInterfaceDeterminationBinaryParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        ParameterDeletionReason parameterDeletionReason
    ) {
        String id = interfaceDeterminationId(serviceName);
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        if (partnerDirectoryClient.retrieveBinaryParameter(id, pid, requestContext).isPresent()) {
            partnerDirectoryClient.deleteBinaryParameter(id, pid, requestContext);
            migrationProcessContext.logProgress(String.format("Binary parameter '%s' of partner '%s' is deleted (%s)", id, pid, parameterDeletionReason));
        }
    }

    public DiffReport buildReceiverDeterminationXsltAndCompareWithExisting(BuildReceiverDeterminationXsltRequest request, String organizationId) {
        // Builds the same XSLT an upload would build and diffs it against what the tenant
        // currently holds; nothing is written.
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(request.getPiIntegrationObjectId(), organizationId);
        String xslt = buildReceiverDeterminationXslt(request.getReceiverSettingsList(), integratedConfiguration, request.isSingleXslt());
        return compareWithExisting(RECEIVER_DETERMINATION, request.getPartnerId(), request.getCpiAgentId(), organizationId, xslt);
    }

    public DiffReport buildInterfaceDeterminationXsltAndCompareWithExisting(BuildInterfaceDeterminationXsltRequest request, String organizationId) {
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(request.getPiIntegrationObjectId(), organizationId);
        String xslt = buildInterfaceDeterminationXslt(request.getServiceName(), request.getInterfaceSettingsList(), integratedConfiguration);
        // The diff is made for the requested service's interface determination id, against the
        // agent named in the request rather than a migration context.
        return compareWithExisting(interfaceDeterminationId(request.getServiceName()), request.getPartnerId(), request.getCpiAgentId(), organizationId, xslt);
    }

    /**
     * Every included receiver whose condition holds is listed; with a single XSLT the receiver
     * also lists its interfaces. Receivers of external or extended receiver rules are added with
     * a condition that never holds, for the user to adjust.
     */
    private String buildReceiverDeterminationXslt(
        List<ReceiverSettings> receiverSettingsList,
        IntegratedConfiguration750 integratedConfiguration,
        boolean singleXslt
    ) {
        StringBuilder receivers = new StringBuilder();
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            // Excluded receivers get no entry at all, not even one under a false condition.
            if (receiverSettings.isExcluded()) {
                continue;
            }
            // The service name is XML-escaped, and a null name gives an empty Service element.
            StringBuilder receiver = new StringBuilder("<Receiver><Service>").append(escape(receiverSettings.getServiceName())).append("</Service>");
            if (singleXslt) {
                // Interfaces are nested inside the Receiver element only in single XSLT mode.
                receiver.append(interfaces(receiverSettings.getServiceName(), receiverSettings.getInterfaceSettingsList()));
            }
            // A blank condition adds the receiver unconditionally; any other condition wraps it in
            // xsl:if.
            receivers.append(conditional(receiverSettings.getConditionAsString(), receiver.append("</Receiver>").toString()));
        }
        // A configuration without receivers contributes nothing, and only the included receivers
        // from the settings are listed.
        if (integratedConfiguration.getReceivers() != null) {
            for (String externalReceiverRule : integratedConfiguration.getReceivers().getExternalReceiverRule()) {
                receivers.append(conditional("false()", "<Receiver><Service>" + escape(externalReceiverRule) + "</Service></Receiver>"));
            }
            // The mapping is turned into text with String.valueOf, so a null mapping is written as
            // the text null.
            integratedConfiguration.getReceivers().getDynamicReceiverRule().forEach(rule -> receivers.append(conditional(
                "false()", "<Receiver><Service>" + escape(String.valueOf(rule.getMapping())) + "</Service></Receiver>"
            )));
        }
        // The receivers follow a ReceiverNotDetermined element of type Error inside ns0:Receivers.
        return stylesheet(integratedConfiguration,
            "<ns0:Receivers xmlns:ns0=\"http://sap.com/xi/XI/System\"><ReceiverNotDetermined><Type>Error</Type></ReceiverNotDetermined>"
                + receivers + "</ns0:Receivers>");
    }

    private String buildInterfaceDeterminationXslt(String serviceName, List<InterfaceSettings> interfaceSettingsList, IntegratedConfiguration750 integratedConfiguration) {
        // Uses the same interface list that single XSLT mode nests in receivers, here as the whole
        // stylesheet output.
        return stylesheet(integratedConfiguration, interfaces(serviceName, interfaceSettingsList));
    }

    /**
     * An interface is addressed by the URL of the pipeline outbound iFlow that serves it.
     */
    private String interfaces(String serviceName, List<InterfaceSettings> interfaceSettingsList) {
        StringBuilder interfaces = new StringBuilder("<ns0:Interfaces xmlns:ns0=\"http://sap.com/xi/XI/System\">");
        // Indexes count only the interfaces written, so skipped ones leave no gap: of three
        // interfaces with the second excluded, the other two get Index 1 and 2. Indexes are fixed
        // at build time, so at runtime a false condition can still leave a gap.
        int index = 1;
        for (InterfaceSettings interfaceSettings : interfaceSettingsList) {
            // An interface without iFlow migration data is skipped, because its Address is taken
            // from that iFlow's URL.
            if (interfaceSettings.isExcluded() || interfaceSettings.getIflowMigrationData() == null) {
                continue;
            }
            interfaces.append(conditional(interfaceSettings.getCondition(), String.format(
                "<Interface><Index>%d</Index><Service>%s</Service><Name>%s</Name><Address>%s</Address></Interface>",
                index++, escape(serviceName), escape(interfaceSettings.getName()), escape(interfaceSettings.getIflowMigrationData().getUrl())
            )));
        }
        return interfaces.append("</ns0:Interfaces>").toString();
    }

    private static String conditional(String condition, String content) {
        // E.g. the condition a < b gives <xsl:if test="a &lt; b">; escaping also turns double
        // quotes into &quot;, which keeps the test attribute closed.
        if (StringUtils.isBlank(condition)) {
            return content;
        }
        return String.format("<xsl:if test=\"%s\">%s</xsl:if>", StringEscapeUtils.escapeXml10(condition), content);
    }

    private static String stylesheet(IntegratedConfiguration750 integratedConfiguration, String content) {
        // XML comments may not contain a double hyphen, so an id A--B is written as A- -B in the
        // header comment; a null id is written as null.
        return String.format(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<!-- Migrated from %s -->%n"
                + "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\">%s</xsl:template></xsl:stylesheet>%n",
            escape(String.valueOf(integratedConfiguration.getIntegratedConfigurationID())).replace("--", "- -"), content
        );
    }

    private static String escape(String value) {
        // Null becomes an empty string before escaping, so a missing value yields an empty
        // element.
        return StringEscapeUtils.escapeXml10(StringUtils.defaultString(value));
    }

    private DiffReport compareWithExisting(String id, String pid, String cpiAgentId, String organizationId, String xslt) {
        // The agent is looked up by the request's CPI agent id within the organization.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agentDao.getByIdAndOrganizationId(cpiAgentId, organizationId));
        // The stored value is read as text and encoded as UTF-8; an absent parameter becomes an
        // empty byte array, so the new XSLT is compared with an empty document.
        byte[] existing = partnerDirectoryClient.retrieveBinaryParameter(id, pid, requestContext)
            .map(PartnerDirectoryParameter::getValue)
            .map(value -> value.getBytes(StandardCharsets.UTF_8))
            .orElse(new byte[0]);
        // Both sides are compared as XML.
        return diffHelper.compareAndBuildReport(existing, xslt.getBytes(StandardCharsets.UTF_8), FileType.XML);
    }

    private void uploadStringParameter(MigrationProcessContext migrationProcessContext, String id, String value) {
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        // Update when the parameter already exists for this partner, create it otherwise.
        if (partnerDirectoryClient.retrieveStringParameter(id, pid, requestContext).isPresent()) {
            partnerDirectoryClient.updateStringParameter(id, pid, new StringParameterUpdateRequest(value), requestContext);
        } else {
            partnerDirectoryClient.createStringParameter(new StringParameterCreationRequest(id, pid, value), requestContext);
        }
        migrationProcessContext.logProgress(String.format("String parameter '%s' of partner '%s' is uploaded", id, pid));
    }

    private void uploadBinaryParameter(MigrationProcessContext migrationProcessContext, String id, String xslt) {
        String pid = partnerId(migrationProcessContext);
        RequestContext requestContext = requestContext(migrationProcessContext);
        // The XSLT is sent as UTF-8 bytes, matching the encoding declared in the header that
        // stylesheet writes.
        byte[] value = xslt.getBytes(StandardCharsets.UTF_8);
        if (partnerDirectoryClient.retrieveBinaryParameter(id, pid, requestContext).isPresent()) {
            partnerDirectoryClient.updateBinaryParameter(id, pid, new BinaryParameterUpdateRequest(value, XSL_CONTENT_TYPE), requestContext);
        } else {
            partnerDirectoryClient.createBinaryParameter(new BinaryParameterCreationRequest(id, pid, value, XSL_CONTENT_TYPE), requestContext);
        }
        migrationProcessContext.logProgress(String.format("Binary parameter '%s' of partner '%s' is uploaded", id, pid));
    }

    private static String interfaceDeterminationId(String serviceName) {
        // E.g. service BS_SHOP gives interfaceDetermination_BS_SHOP.
        return INTERFACE_DETERMINATION_PREFIX + serviceName;
    }

    private static String partnerId(MigrationProcessContext migrationProcessContext) {
        // Every context-based call reads the partner id from the migration check request's
        // options.
        return migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
    }

    private RequestContext requestContext(MigrationProcessContext migrationProcessContext) {
        return requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
    }
}
