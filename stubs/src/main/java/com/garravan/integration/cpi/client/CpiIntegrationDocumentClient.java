// Stands in for CpiIntegrationDocumentClient of the maker's Cloud Integration client library: package documents kept in packages/<package>/documents/ of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Tenant;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A document is packages/<package>/documents/<document id>/document.json (documentType
 * FILE_DOCUMENT or URL_DOCUMENT) and, for a file document, the file itself as "content".
 */
public class CpiIntegrationDocumentClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiIntegrationDocumentClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<CpiIntegrationDocument> getDocumentsByPackage(RequestContext requestContext, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String documentType) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(packageExternalId);
        return designTime.tenant().readEach(documentsFolder(designTime, packageExternalId), "document.json", CpiIntegrationDocument.class).stream()
            .filter(document -> Objects.equals(document.getDocumentType(), documentType))
            .toList();
    }

    public byte[] downloadFileDocument(RequestContext requestContext, String documentTechnicalName) {
        DesignTime designTime = new DesignTime(requestContext);
        for (IntegrationPackage integrationPackage : designTime.packages()) {
            Path folder = documentsFolder(designTime, integrationPackage.getExternalId()).resolve(designTime.tenant().path(documentTechnicalName).getFileName());
            if (designTime.tenant().find(folder.resolve("document.json"), CpiIntegrationDocument.class).isPresent()) {
                return designTime.tenant().readBytes(folder.resolve("content"), "Content of document " + documentTechnicalName);
            }
        }
        throw designTime.tenant().notFound("Document " + documentTechnicalName);
    }

    // Replaces a document of the same name; a file document keeps its bytes as "content".
    public CpiIntegrationDocument uploadDocument(RequestContext requestContext, String packageExternalId, String technicalName, String fileName, String documentType, byte[] content, String url) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(packageExternalId);
        CpiIntegrationDocument document = new CpiIntegrationDocument();
        document.setTechnicalName(technicalName);
        document.setDocumentType(documentType);
        document.setFileName(fileName);
        document.setUrl(url);
        document.setModificationDate(new Date());
        Path folder = documentsFolder(designTime, packageExternalId).resolve(Tenant.fileName(technicalName));
        designTime.tenant().write(folder.resolve("document.json"), document);
        if (content != null) {
            designTime.tenant().writeBytes(folder.resolve("content"), content);
        }
        return document;
    }

    // A URL document is the page its URL points to.
    public byte[] downloadUrlDocument(String documentUrl) {
        try (InputStream content = URI.create(documentUrl).toURL().openStream()) {
            return content.readAllBytes();
        } catch (IOException | IllegalArgumentException e) {
            throw new ClientIntegrationException("Cannot download document " + documentUrl, e);
        }
    }

    private static Path documentsFolder(DesignTime designTime, String packageExternalId) {
        return designTime.packageFolder(packageExternalId).resolve("documents");
    }
}
