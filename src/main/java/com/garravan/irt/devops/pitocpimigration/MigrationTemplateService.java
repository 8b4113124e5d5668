/*
 * Stores, test-runs and helps write per-organization channel mapping templates, which are XSLT
 * stylesheets kept through MigrationTemplateDao. Every lookup and deletion is scoped by
 * organization id. Saving applies the stylesheet once before anything is persisted. Generation
 * goes from a tracked iFlow to its stored archive blob, then to the iFlow model and its parsed
 * BPMN. It turns the extension properties of one BPMN element into a skeleton stylesheet. That
 * skeleton declares iflowTechnicalName and profileType, the same two parameters runXsltTemplate
 * passes when it applies a template to a PI channel document.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnBuilder;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

/**
 * Channel mapping templates: XSLTs that turn PI channels into Cloud Integration adapters. A new
 * template can be generated from an adapter of an existing iFlow and tried on a PI channel.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationTemplateService {

    private final MigrationTemplateDao migrationTemplateDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public List<MigrationTemplate> getMigrationTemplates(String organizationId) {
        return migrationTemplateDao.selectMigrationTemplates(organizationId);
    }

    public void saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId) {
        // Name must be non-blank and direction and adapter type non-null; the XSLT payload itself
        // is checked only by the trial run that follows.
        if (StringUtils.isBlank(request.getName()) || request.getDirection() == null || request.getAdapterType() == null) {
            throw new ApplicationException("Name, direction and adapter type of a channel mapping template are required");
        }
        // The result is discarded: the stylesheet is applied to an empty CommunicationChannel
        // document with no parameters, so any exception raised while compiling or running it stops
        // the save before a template is loaded or written.
        XsltData.of(request.getId(), request.getName(), request.getXsltPayload()).apply("<CommunicationChannel/>", Map.of());
        // Without an id a new template is built; with one, the existing template is loaded only
        // within this organization, so an id of another organization yields null and the not-found
        // error.
        MigrationTemplate migrationTemplate = request.getId() == null
            ? new MigrationTemplate()
            : migrationTemplateDao.selectByIdAndOrganizationId(request.getId(), organizationId);
        if (migrationTemplate == null) {
            throw new ApplicationException(String.format("Channel mapping template %s is not found", request.getId()));
        }
        // Every editable field is overwritten from the request, the XSLT payload included, so a
        // request must carry the whole template and not just the changed fields.
        migrationTemplate.setOrganizationId(organizationId);
        migrationTemplate.setName(request.getName());
        migrationTemplate.setDirection(request.getDirection());
        migrationTemplate.setAdapterType(request.getAdapterType());
        migrationTemplate.setOnlyForRetry(request.isOnlyForRetry());
        migrationTemplate.setDefaultTemplate(request.isDefaultTemplate());
        migrationTemplate.setXsltPayload(request.getXsltPayload());
        // Insert or update is chosen by the id the template itself carries, which a template
        // loaded above has.
        if (migrationTemplate.getId() == null) {
            migrationTemplateDao.insert(migrationTemplate, false);
        } else {
            migrationTemplateDao.update(migrationTemplate, false);
        }
    }

    public void deleteMigrationTemplate(String migrationTemplateId, String organizationId) {
        // Existence is checked within the organization first, so a missing id, or one of another
        // organization, raises not found before any delete is issued.
        if (migrationTemplateDao.selectByIdAndOrganizationId(migrationTemplateId, organizationId) == null) {
            throw new ApplicationException(String.format("Channel mapping template %s is not found", migrationTemplateId));
        }
        migrationTemplateDao.deleteByIdAndOrganizationId(migrationTemplateId, organizationId, false);
    }

    /**
     * The template writes the properties that the adapter (message flow) of the iFlow has now;
     * the user then replaces constant values by values taken from the PI channel.
     */
    public String generateXsltTemplate(String iflowTrackedObjectId, String modelStepId, String organizationId) {
        // getRight is the byte content of the model XML pair returned by readIFlowBpmn; it is what
        // gets parsed as BPMN.
        BpmnBuilder bpmn = BpmnBuilder.parse(readIFlowBpmn(iflowTrackedObjectId, organizationId).getRight());
        Element modelStep = bpmn.findById(modelStepId);
        if (modelStep == null) {
            throw new ApplicationException(String.format("IFlow has no element %s", modelStepId));
        }
        StringBuilder properties = new StringBuilder();
        // An element without an extensionElements child yields a stylesheet with an empty
        // properties list rather than an error.
        Element extensionElements = BpmnBuilder.firstElement(modelStep, BpmnBuilder.BPMN_NS, "extensionElements");
        for (Element property : extensionElements == null ? List.<Element>of() : BpmnBuilder.childElements(extensionElements)) {
            // Key and value are XML-escaped so the stylesheet stays well formed, e.g. a value a&b
            // is written as <value>a&amp;b</value>.
            properties.append(String.format(
                "%n      <property><key>%s</key><value>%s</value></property>",
                escape(text(property, "key")), escape(text(property, "value"))
            ));
        }
        // A version 1.0 stylesheet whose root template emits the properties as constant output;
        // the declared parameters have no effect until the user edits the template to use them.
        return String.format(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">%n"
                + "  <xsl:param name=\"iflowTechnicalName\"/>%n  <xsl:param name=\"profileType\"/>%n"
                + "  <xsl:template match=\"/\">%n    <properties>%s%n    </properties>%n  </xsl:template>%n</xsl:stylesheet>%n",
            properties
        );
    }

    public String runXsltTemplate(String sourcePiChannelXml, String xsltTemplate, String iflowTrackedObjectId, ProfileType profileType, String organizationId) {
        // Map.of rejects null values, so a missing id, an unknown tracked object or a null profile
        // type are all passed as empty strings.
        String iflowTechnicalName = "";
        if (iflowTrackedObjectId != null) {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);
            iflowTechnicalName = iflowTrackedObject == null ? "" : iflowTrackedObject.getName();
        }
        // No id and the fixed name template are given, since this stylesheet is applied directly
        // from the request rather than loaded from a stored template.
        return XsltData.of(null, "template", xsltTemplate).apply(
            sourcePiChannelXml,
            Map.of("iflowTechnicalName", iflowTechnicalName, "profileType", profileType == null ? "" : profileType.name())
        );
    }

    private MutablePair<String, byte[]> readIFlowBpmn(String iflowTrackedObjectId, String organizationId) {
        // The chain runs from the tracked object, to the archive id in its additional data, to the
        // decompressed archive blob, to the iFlow model built from the tracked object's name and
        // those bytes.
        TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);
        if (iflowTrackedObject == null) {
            throw new ApplicationException(String.format("Can't find IFlow Tracked object by id %s", iflowTrackedObjectId));
        }
        String archiveId = iflowTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
        byte[] bundledModel = blobStoreEntryDao.getById(archiveId).getDecompressedPayload();
        return IFlowModel.create(iflowTrackedObject.getName(), bundledModel).getModelXml();
    }

    private static String text(Element property, String localName) {
        // Takes the text of the first child element with the given local name, or an empty string
        // when there is none, so a property lacking a key or value still produces an entry.
        return BpmnBuilder.childElements(property).stream()
            .filter(child -> localName.equals(child.getLocalName()))
            .map(Element::getTextContent)
            .findFirst()
            .orElse("");
    }

    private static String escape(String value) {
        // escapeXml10 also escapes quotes and apostrophes and drops characters that XML 1.0 cannot
        // hold.
        return StringEscapeUtils.escapeXml10(value);
    }
}
