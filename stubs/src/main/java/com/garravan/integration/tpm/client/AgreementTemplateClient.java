// Stands in for AgreementTemplateClient of the maker's Trading Partner Management client library; templates are <system folder>/tpm/AgreementTemplateV2/<id>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.List;

// A template file holds "Id", "Name", "Version", "CompanyData" and "B2BScenarioDetailsId".
public class AgreementTemplateClient extends AbstractTpmClient {

    static final String KIND = "AgreementTemplateV2";

    public AgreementTemplateClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<AgreementTemplateMetadata> getAllMetadata(RequestContext requestContext) {
        return readAll(requestContext, KIND).stream().map(template -> toMetadata(requestContext, template)).toList();
    }

    public AgreementTemplateMetadata getSingleMetadata(RequestContext requestContext, String templateId) {
        return toMetadata(requestContext, require(requestContext, KIND, templateId));
    }

    // Links to the MIG and MAG versions that the template's B2B scenarios use.
    public List<TpmObjectReference> getAgreementTemplateIntegrationAdvisoryLinks(RequestContext requestContext, String templateId, String b2bScenarioDetailsId) {
        ObjectNode details = requireDetails(requestContext, templateId, b2bScenarioDetailsId);
        List<List<String>> versionIds = B2BScenarioDetails.integrationAdvisoryVersionIds(details);
        List<TpmObjectReference> references = new ArrayList<>();
        versionIds.get(0).forEach(versionId -> references.add(B2BScenarioDetails.integrationAdvisoryReference(requestContext, TpmObjectType.CLOUD_MIG, MigClient.KIND, versionId)));
        versionIds.get(1).forEach(versionId -> references.add(B2BScenarioDetails.integrationAdvisoryReference(requestContext, TpmObjectType.CLOUD_MAG, MagClient.KIND, versionId)));
        return references;
    }

    public List<B2BScenarioInAgreementTemplate> getB2BScenariosForAgreementTemplate(RequestContext requestContext, String templateId, String b2bScenarioDetailsId) {
        return B2BScenarioDetails.transactions(requireDetails(requestContext, templateId, b2bScenarioDetailsId)).stream()
            .map(transaction -> {
                B2BScenarioInAgreementTemplate scenario = new B2BScenarioInAgreementTemplate();
                scenario.setObjectId(text(transaction, ID));
                scenario.setName(B2BScenarioDetails.transactionProperty(transaction, "Name"));
                String direction = B2BScenarioDetails.transactionProperty(transaction, "Direction");
                scenario.setDirection(direction == null ? null : B2BScenarioInAgreementTemplate.Direction.valueOf(direction));
                return scenario;
            })
            .toList();
    }

    public String getB2BScenariosForAgreementTemplateAsRawPayload(RequestContext requestContext, String templateId, String b2bScenarioDetailsId) {
        return raw(requireDetails(requestContext, templateId, b2bScenarioDetailsId));
    }

    private ObjectNode requireDetails(RequestContext requestContext, String templateId, String b2bScenarioDetailsId) {
        ObjectNode template = require(requestContext, KIND, templateId);
        if (!b2bScenarioDetailsId.equals(text(template, "B2BScenarioDetailsId"))) {
            throw new ClientIntegrationException(String.format("B2B scenarios %s do not belong to agreement template %s", b2bScenarioDetailsId, templateId));
        }
        return require(requestContext, B2BScenarioDetails.KIND, b2bScenarioDetailsId);
    }

    private static AgreementTemplateMetadata toMetadata(RequestContext requestContext, ObjectNode template) {
        AgreementTemplateMetadata metadata = new AgreementTemplateMetadata();
        metadata.setObjectId(text(template, ID));
        metadata.setDisplayedName(text(template, "Name"));
        metadata.setVersion(text(template, "Version"));
        metadata.setTpmObjectType(TpmObjectType.CLOUD_AGREEMENT_TEMPLATE);
        metadata.setPayload(raw(template));
        metadata.setB2bScenarioDetailsId(text(template, "B2BScenarioDetailsId"));
        if (template.hasNonNull(ADMINISTRATIVE_DATA)) {
            metadata.setAdministrativeData(convert(template.get(ADMINISTRATIVE_DATA), AdministrativeData.class));
        }
        ObjectNode details = read(requestContext, B2BScenarioDetails.KIND, metadata.getB2bScenarioDetailsId());
        if (details != null && details.hasNonNull(ADMINISTRATIVE_DATA)) {
            metadata.setB2bScenarioDetailsAdministrativeData(convert(details.get(ADMINISTRATIVE_DATA), AdministrativeData.class));
        }
        String companyId = template.path("CompanyData").path(ID).asText(null);
        if (companyId != null) {
            TpmObjectType companyType = "SUBSIDIARY".equals(template.path("CompanyData").path("SelectedProfileType").asText())
                ? TpmObjectType.CLOUD_SUBSIDIARY
                : TpmObjectType.CLOUD_COMPANY_PROFILE;
            metadata.getTpmObjectReferences().add(new TpmObjectReference(companyType, companyId, null));
        }
        return metadata;
    }
}
