/*
 * Reads packages and API specifications from the API Hub's OData v2 catalog with HTTP GET. It maps
 * the JSON answers into ApiPackage and ApiSpecification objects, or returns raw bytes for
 * downloads. Each call builds a path under CATALOG_PATH and passes it to get, which appends it to
 * the connection URL and adds the API key and Basic credentials when they are set. getJson parses
 * the bytes into a tree, and results unwraps the OData envelope before the fields are read. An
 * HTTP status of 300 or more, an I/O error or an unreadable body becomes an ApplicationException.
 */
package com.garravan.irt.sapapihub.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of the OData catalog of the SAP Business Accelerator Hub (API Hub) at the agent's URL.
 */
@Slf4j
@Component
public class SapApiHubClient {

    /**
     * Relative to the connection URL; get removes one trailing slash from that URL before
     * appending this path.
     */
    static final String CATALOG_PATH = "/odata/1.0/catalog.svc";
    /**
     * Artifact types that count as APIs when flagging a package; they are the same strings that
     * toApiType produces.
     */
    private static final Set<String> API_TYPES = Set.of("REST", "ODATA", "ODATAV4", "SOAP");

    private final HttpClientsFactory httpClientsFactory;
    /**
     * Created here rather than injected, so it has Jackson's default settings; it is used only to
     * parse answers into trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SapApiHubClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * The packages the hub user marked as favorite; a package counts as having synchronized objects
     * when it holds at least one API.
     */
    public List<ApiPackage> getFavoritesPackages(RequestContext requestContext) {
        // Only favorite packages are fetched, with their artifacts expanded in the same request,
        // so no request per package is needed.
        JsonNode packages = results(getJson(requestContext, UriComponentsBuilder.fromPath(CATALOG_PATH + "/ContentEntities.ContentPackages")
            .queryParam("$filter", "IsFavorite eq true")
            .queryParam("$expand", "Artifacts")
            .queryParam("$format", "json")));
        List<ApiPackage> apiPackages = new ArrayList<>();
        for (JsonNode packageNode : packages) {
            ApiPackage apiPackage = new ApiPackage();
            // asText(null) leaves a field null when the property is missing from the JSON.
            apiPackage.setName(packageNode.path("TechnicalName").asText(null));
            apiPackage.setDisplayName(packageNode.path("DisplayName").asText(null));
            apiPackage.setDescription(packageNode.path("Description").asText(null));
            apiPackage.setVersion(packageNode.path("Version").asText(null));
            apiPackage.setModifiedAt(toDate(packageNode.path("ModifiedAt").asText(null)));
            // A package without artifacts, or with only non-API artifacts, stays false; a single
            // artifact of an API type sets it to true.
            boolean hasApis = false;
            for (JsonNode artifact : results(packageNode.path("Artifacts"))) {
                hasApis |= API_TYPES.contains(artifact.path("Type").asText(""));
            }
            apiPackage.setHasSynchronizedObjects(hasApis);
            apiPackages.add(apiPackage);
        }
        return apiPackages;
    }

    /**
     * The server filters the package's artifacts by one API type. The package name is set on each
     * result from the argument, because toApiSpecification does not read it.
     */
    public List<ApiSpecification> getHubApiSpecificationsByPackage(RequestContext requestContext, String packageName, TrackedObjectType objectType) {
        // The package name is a URI variable, so encode() percent-encodes it. toApiType runs while
        // the query is built, so a non-API type throws before any request is sent.
        JsonNode artifacts = results(getJson(requestContext, UriComponentsBuilder.fromPath(CATALOG_PATH + "/ContentEntities.ContentPackages('{packageName}')/Artifacts")
            .queryParam("$filter", "Type eq '" + toApiType(objectType) + "'")
            .queryParam("$format", "json"), packageName));
        List<ApiSpecification> apiSpecifications = new ArrayList<>();
        for (JsonNode artifact : artifacts) {
            ApiSpecification apiSpecification = toApiSpecification(artifact);
            apiSpecification.setPackageName(packageName);
            apiSpecifications.add(apiSpecification);
        }
        return apiSpecifications;
    }

    /**
     * The entity is taken from inside d when the answer has that wrapper, and otherwise from the
     * top-level object.
     */
    public ApiSpecification getHubApiSpecificationByName(RequestContext requestContext, String technicalName) {
        JsonNode api = getJson(requestContext, UriComponentsBuilder.fromPath(CATALOG_PATH + "/APIContent.APIs('{name}')")
            .queryParam("$format", "json"), technicalName);
        return toApiSpecification(api.has("d") ? api.get("d") : api);
    }

    /**
     * Returns the package JSON with its artifacts as raw bytes, without parsing it.
     */
    public byte[] downloadApiPackage(RequestContext requestContext, String packageName) {
        return get(requestContext, UriComponentsBuilder.fromPath(CATALOG_PATH + "/ContentEntities.ContentPackages('{packageName}')")
            .queryParam("$expand", "Artifacts")
            .queryParam("$format", "json"), packageName);
    }

    /**
     * $value asks for the API content itself; format is passed through unchanged as the type query
     * parameter.
     */
    public byte[] downloadApiObject(RequestContext requestContext, String technicalName, String format) {
        return get(requestContext, UriComponentsBuilder.fromPath(CATALOG_PATH + "/APIContent.APIs('{name}')/$value")
            .queryParam("type", format), technicalName);
    }

    /**
     * Only the four API types map to a hub type; any other type throws IllegalArgumentException.
     */
    private static String toApiType(TrackedObjectType objectType) {
        return switch (objectType) {
            case REST_API -> "REST";
            case ODATA_API -> "ODATA";
            case ODATAV4_API -> "ODATAV4";
            case SOAP_API -> "SOAP";
            default -> throw new IllegalArgumentException("Unexpected object type " + objectType);
        };
    }

    private static ApiSpecification toApiSpecification(JsonNode node) {
        ApiSpecification apiSpecification = new ApiSpecification();
        // Name is preferred, and TechnicalName is the fallback; when both are missing the
        // technical name is null.
        apiSpecification.setTechnicalName(node.path("Name").asText(node.path("TechnicalName").asText(null)));
        apiSpecification.setDisplayName(node.path("DisplayName").asText(null));
        apiSpecification.setDescription(node.path("Description").asText(null));
        apiSpecification.setType(node.path("Type").asText(null));
        apiSpecification.setVersion(node.path("Version").asText(null));
        apiSpecification.setState(node.path("State").asText(null));
        apiSpecification.setCreatedBy(node.path("CreatedBy").asText(null));
        apiSpecification.setCreatedAt(toDate(node.path("CreatedAt").asText(null)));
        apiSpecification.setModifiedBy(node.path("ModifiedBy").asText(null));
        apiSpecification.setModifiedAt(toDate(node.path("ModifiedAt").asText(null)));
        return apiSpecification;
    }

    /**
     * OData v2 JSON: {"d": {"results": [...]}} or an inline {"results": [...]}.
     */
    private static JsonNode results(JsonNode node) {
        // Accepts both envelopes. A node that has neither is returned as it is, and iterating an
        // object node then walks its field values.
        JsonNode container = node.has("d") ? node.get("d") : node;
        return container.has("results") ? container.get("results") : container;
    }

    /**
     * OData v2 dates come as "/Date(1700000000000)/".
     */
    private static Date toDate(String value) {
        // A missing or blank date gives null.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // The digits between the parentheses are cut before any + or - offset. For example,
        // "/Date(1700000000000+0000)/" gives 1700000000000 ms. Text without parentheses gives
        // null, and non-numeric digits throw NumberFormatException.
        String millis = StringUtils.substringBetween(value, "(", ")");
        return millis != null ? new Date(Long.parseLong(StringUtils.substringBefore(StringUtils.substringBefore(millis, "+"), "-"))) : null;
    }

    private JsonNode getJson(RequestContext requestContext, UriComponentsBuilder uriBuilder, Object... uriVariables) {
        try {
            // A parse failure becomes an ApplicationException that keeps the cause.
            return objectMapper.readTree(get(requestContext, uriBuilder, uriVariables));
        } catch (IOException ex) {
            throw new ApplicationException("Unreadable answer of the API Hub: " + ex.getMessage(), ex);
        }
    }

    private byte[] get(RequestContext requestContext, UriComponentsBuilder uriBuilder, Object... uriVariables) {
        ConnectionProperties connectionProperties = requestContext.getConnectionProperties();
        // encode() runs before the variables are expanded, so values such as package names are
        // fully percent-encoded. A trailing slash is removed from the base URL so the joined URL
        // does not contain a double slash.
        String url = StringUtils.removeEnd(connectionProperties.getUrl(), "/") + uriBuilder.encode().buildAndExpand(uriVariables).toUriString();
        HttpGet request = new HttpGet(url);
        // The APIKey header is added only when the factory has a key.
        if (StringUtils.isNotEmpty(httpClientsFactory.getSapAirKey())) {
            request.setHeader("APIKey", httpClientsFactory.getSapAirKey());
        }
        // Basic authentication is added only when a user name is set; a null password is sent as
        // an empty one.
        if (StringUtils.isNotEmpty(connectionProperties.getUsername())) {
            String credentials = connectionProperties.getUsername() + ":" + StringUtils.defaultString(connectionProperties.getPassword());
            request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        log.debug("#get: {}", url);
        try {
            // The response handler reads the body before it decides the outcome, so an error
            // status raises an exception whose message contains the body text.
            return httpClientsFactory.createHttpClient().execute(request, response -> {
                // A response without an entity gives an empty array, not null.
                byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
                if (response.getCode() >= 300) {
                    throw new ApplicationException(String.format("API Hub request %s failed with HTTP %d: %s", url, response.getCode(), new String(body, StandardCharsets.UTF_8)));
                }
                return body;
            });
        } catch (IOException ex) {
            // A transport failure is wrapped together with the URL that was requested.
            throw new ApplicationException(String.format("API Hub request %s failed: %s", url, ex.getMessage()), ex);
        }
    }
}
