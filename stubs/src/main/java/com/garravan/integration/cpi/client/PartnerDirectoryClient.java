// Stands in for PartnerDirectoryClient of the maker's Cloud Integration client library: the partner directory kept in partner-directory/ of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterUpdateRequest;
import com.garravan.integration.cpi.stub.Tenant;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Layout: partner-directory/string-parameters/<pid>/<id>.json and binary-parameters/<pid>/<id>.json
 * (a binary value is kept base64-encoded), alternative-partners/<agency>|<scheme>|<id>.json.
 * Partners are the pids that own any of these.
 */
public class PartnerDirectoryClient {

    private static final String STRING_PARAMETERS = "string-parameters";

    private static final String BINARY_PARAMETERS = "binary-parameters";

    private static final String ALTERNATIVE_PARTNERS = "alternative-partners";

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public PartnerDirectoryClient(HttpClientsFactory httpClientsFactory) {
    }

    public PartnerDirectoryParameter createStringParameter(StringParameterCreationRequest request, RequestContext requestContext) {
        return createParameter(Tenant.of(requestContext), STRING_PARAMETERS, request.getPid(), request.getId(), request.getValue(), null);
    }

    public PartnerDirectoryParameter createBinaryParameter(BinaryParameterCreationRequest request, RequestContext requestContext) {
        return createParameter(Tenant.of(requestContext), BINARY_PARAMETERS, request.getPid(), request.getId(), Base64.getEncoder().encodeToString(request.getValue()), request.getContentType());
    }

    public void updateStringParameter(String id, String pid, StringParameterUpdateRequest request, RequestContext requestContext) {
        updateParameter(Tenant.of(requestContext), STRING_PARAMETERS, pid, id, request.getValue(), null);
    }

    public void updateBinaryParameter(String id, String pid, BinaryParameterUpdateRequest request, RequestContext requestContext) {
        updateParameter(Tenant.of(requestContext), BINARY_PARAMETERS, pid, id, Base64.getEncoder().encodeToString(request.getValue()), request.getContentType());
    }

    public Optional<PartnerDirectoryParameter> retrieveStringParameter(String id, String pid, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        return tenant.find(tenant.path("partner-directory", STRING_PARAMETERS, pid, id + ".json"), PartnerDirectoryParameter.class);
    }

    public Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        return tenant.find(tenant.path("partner-directory", BINARY_PARAMETERS, pid, id + ".json"), PartnerDirectoryParameter.class);
    }

    public List<PartnerDirectoryParameter> retrieveStringParameters(RequestContext requestContext, PartnerDirectoryParameterFilterRequest filter) {
        return parameters(Tenant.of(requestContext), STRING_PARAMETERS, filter);
    }

    // Metadata only: the values stay on the tenant.
    public List<PartnerDirectoryParameter> retrieveBinaryParametersMetadata(RequestContext requestContext, PartnerDirectoryParameterFilterRequest filter) {
        List<PartnerDirectoryParameter> parameters = parameters(Tenant.of(requestContext), BINARY_PARAMETERS, filter);
        parameters.forEach(parameter -> parameter.setValue(null));
        return parameters;
    }

    public void deleteStringParameter(String id, String pid, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        tenant.delete(tenant.path("partner-directory", STRING_PARAMETERS, pid, id + ".json"), "String parameter " + pid + "/" + id);
    }

    public void deleteBinaryParameter(String id, String pid, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        tenant.delete(tenant.path("partner-directory", BINARY_PARAMETERS, pid, id + ".json"), "Binary parameter " + pid + "/" + id);
    }

    // Errors name the constraint that a tenant reports, which the callers match: one agency/scheme/id once, and per pid one id per agency and scheme.
    public AlternativePartner createAlternativePartner(AlternativePartnerCreationRequest request, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        if (retrieveAlternativePartner(request.getAgency(), request.getScheme(), request.getId(), requestContext).isPresent()) {
            throw new ClientIntegrationException("Duplicate key value violates unique constraint itpd_alternative_pids_pk");
        }
        boolean samePidAgencyAndScheme = alternativePartners(tenant).stream().anyMatch(partner -> Objects.equals(partner.getPid(), request.getPid())
            && Objects.equals(partner.getAgency(), request.getAgency()) && Objects.equals(partner.getScheme(), request.getScheme()));
        if (samePidAgencyAndScheme) {
            throw new ClientIntegrationException("Duplicate key value violates unique constraint itpd_alternative_pids_phash_index");
        }
        AlternativePartner partner = new AlternativePartner();
        partner.setAgency(request.getAgency());
        partner.setScheme(request.getScheme());
        partner.setId(request.getId());
        partner.setPid(request.getPid());
        partner.setCreatedTime(new Date());
        partner.setLastModifiedTime(partner.getCreatedTime());
        tenant.write(alternativePartnerFile(tenant, request.getAgency(), request.getScheme(), request.getId()), partner);
        return partner;
    }

    public void updateAlternativePartner(String agency, String scheme, String id, AlternativePartnerUpdateRequest request, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        Path file = alternativePartnerFile(tenant, agency, scheme, id);
        AlternativePartner partner = tenant.read(file, AlternativePartner.class, "Alternative partner " + agency + "|" + scheme + "|" + id);
        partner.setPid(request.getPid());
        partner.setLastModifiedTime(new Date());
        tenant.write(file, partner);
    }

    public Optional<AlternativePartner> retrieveAlternativePartner(String agency, String scheme, String id, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        return tenant.find(alternativePartnerFile(tenant, agency, scheme, id), AlternativePartner.class);
    }

    public List<AlternativePartner> retrieveAlternativePartners(RequestContext requestContext, AlternativePartnerFilterRequest filter) {
        List<AlternativePartner> partners = alternativePartners(Tenant.of(requestContext));
        if (filter.getKeys() == null || filter.getKeys().isEmpty()) {
            return partners;
        }
        return partners.stream()
            .filter(partner -> filter.getKeys().contains(new AlternativePartnerFilterRequest.AlternativePartnerKey(partner.getAgency(), partner.getScheme(), partner.getId())))
            .toList();
    }

    public void deleteAlternativePartner(String agency, String scheme, String id, RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        tenant.delete(alternativePartnerFile(tenant, agency, scheme, id), "Alternative partner " + agency + "|" + scheme + "|" + id);
    }

    public List<Partner> retrievePartners(RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        Map<String, Partner> partners = new TreeMap<>();
        List<PartnerDirectoryParameter> parameters = new ArrayList<>(parameters(tenant, STRING_PARAMETERS, new PartnerDirectoryParameterFilterRequest()));
        parameters.addAll(parameters(tenant, BINARY_PARAMETERS, new PartnerDirectoryParameterFilterRequest()));
        parameters.forEach(parameter -> addToPartner(partners, parameter.getPid(), parameter.getCreatedTime(), parameter.getModificationDate()));
        alternativePartners(tenant).forEach(partner -> addToPartner(partners, partner.getPid(), partner.getCreatedTime(), partner.getLastModifiedTime()));
        return new ArrayList<>(partners.values());
    }

    private static void addToPartner(Map<String, Partner> partners, String pid, Date created, Date modified) {
        Partner partner = partners.computeIfAbsent(pid, key -> {
            Partner newPartner = new Partner();
            newPartner.setPid(key);
            return newPartner;
        });
        if (created != null && (partner.getCreatedTime() == null || created.before(partner.getCreatedTime()))) {
            partner.setCreatedTime(created);
        }
        if (modified != null && (partner.getLastModifiedTime() == null || modified.after(partner.getLastModifiedTime()))) {
            partner.setLastModifiedTime(modified);
        }
    }

    private static PartnerDirectoryParameter createParameter(Tenant tenant, String kind, String pid, String id, String value, String contentType) {
        Path file = tenant.path("partner-directory", kind, pid, id + ".json");
        if (tenant.find(file, PartnerDirectoryParameter.class).isPresent()) {
            throw new ClientIntegrationException("Parameter " + pid + "/" + id + " already exists");
        }
        PartnerDirectoryParameter parameter = new PartnerDirectoryParameter();
        parameter.setPid(pid);
        parameter.setId(id);
        parameter.setValue(value);
        parameter.setContentType(contentType);
        parameter.setCreatedTime(new Date());
        parameter.setModificationDate(parameter.getCreatedTime());
        tenant.write(file, parameter);
        return parameter;
    }

    private static void updateParameter(Tenant tenant, String kind, String pid, String id, String value, String contentType) {
        Path file = tenant.path("partner-directory", kind, pid, id + ".json");
        PartnerDirectoryParameter parameter = tenant.read(file, PartnerDirectoryParameter.class, "Parameter " + pid + "/" + id);
        parameter.setValue(value);
        if (contentType != null) {
            parameter.setContentType(contentType);
        }
        parameter.setModificationDate(new Date());
        tenant.write(file, parameter);
    }

    private static List<PartnerDirectoryParameter> parameters(Tenant tenant, String kind, PartnerDirectoryParameterFilterRequest filter) {
        List<PartnerDirectoryParameter> parameters = new ArrayList<>();
        for (Path pidFolder : tenant.children(tenant.path("partner-directory", kind))) {
            for (Path file : tenant.children(pidFolder)) {
                tenant.find(file, PartnerDirectoryParameter.class).ifPresent(parameters::add);
            }
        }
        return parameters.stream()
            .filter(parameter -> filter.getPid() == null || filter.getPid().equals(parameter.getPid()))
            .filter(parameter -> filter.getKeys() == null || filter.getKeys().isEmpty()
                || filter.getKeys().contains(new PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey(parameter.getPid(), parameter.getId())))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<AlternativePartner> alternativePartners(Tenant tenant) {
        List<AlternativePartner> partners = new ArrayList<>();
        for (Path file : tenant.children(tenant.path("partner-directory", ALTERNATIVE_PARTNERS))) {
            tenant.find(file, AlternativePartner.class).ifPresent(partners::add);
        }
        return partners;
    }

    private static Path alternativePartnerFile(Tenant tenant, String agency, String scheme, String id) {
        return tenant.path("partner-directory", ALTERNATIVE_PARTNERS, agency + "|" + scheme + "|" + id + ".json");
    }
}
