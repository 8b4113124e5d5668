/*
 * Backs integration flow content search under /api/iflow-content, with every call scoped to the
 * caller's organization. One endpoint reports whether embedding search can be used, from the
 * configured database type, the deployment type and, on PostgreSQL only, whether the search
 * content table exists. The others download a group's stored content as a text file, run a top-K
 * search over it, and generate and persist search content for one tracked object. The search and
 * persist endpoints call their services with batchMode false.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.EmbeddingAvailabilityResponse;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.iflowsearchcontent.application.IflowContentDownloadService;
import com.garravan.irt.service.iflowsearchcontent.application.IflowContentSearchService;
import com.garravan.irt.service.iflowsearchcontent.application.IflowSearchContentGenerationService;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.dto.BpmnSearchRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/iflow-content")
@RequiredArgsConstructor
public class IflowContentSearchController {

    /**
     * Defaults to an empty string when the property is absent, so the PostgreSQL check is false
     * and the table lookup is skipped.
     */
    @Value("${irt.db.type:}")
    private String dbType;

    /**
     * Has no default, so the application cannot start without this property; it is compared with
     * the title of DeploymentType.CLOUD.
     */
    @Value("${irt.deployment-type}")
    private String deploymentType;

    private final IflowSearchContentGenerationService iflowSearchContentGenerationService;

    private final IflowContentSearchService iflowContentSearchService;

    private final TrackedObjectDao trackedObjectDao;

    private final UserSearchService userSearchService;

    private final IflowContentDownloadService iflowContentDownloadService;

    @GetMapping(
            path = "/embeddings-availability",
            produces = "application/json"
    )
    public ResponseDto checkEmbeddingsAvailability() {
        log.debug("GET /api/iflow-content/embeddings-availability");

        // Exact, case-sensitive match: a value of "PostgreSQL" counts as not PostgreSQL.
        boolean isPostgresqlDatabase = "postgresql".equals(dbType);
        boolean isCloudDeployment = DeploymentType.CLOUD.getTitle().equals(deploymentType);

        boolean iflowSearchContentTableExists = false;
        // The table is queried only on PostgreSQL; any other database reports false without a
        // query.
        if(isPostgresqlDatabase) {
            iflowSearchContentTableExists = iflowContentSearchService.iflowSearchContentTableExists();
        }

        // All three flags are returned separately, so the client sees which condition failed
        // rather than one combined answer.
        EmbeddingAvailabilityResponse availabilityResponse = new EmbeddingAvailabilityResponse(
                iflowSearchContentTableExists,
                isPostgresqlDatabase,
                isCloudDeployment
        );
        return ResponseDto.create().data(availabilityResponse);
    }

    @GetMapping(
            value = "/agents/{agentId}/groups/{groupId}/download",
            produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    public void downloadIflowContent(
            @PathVariable String agentId,
            @PathVariable String groupId,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("GET /api/iflow-content/agents/{}/groups/{}/download", agentId, groupId);

        byte[] payload;

        String organizationId = userSearchService.retrieveOrganizationId();
        // Note the argument order, group before agent, which differs from the path; a null result
        // means nothing was found.
        IflowContentDownloadService.IflowContentDownload iflowContentDownload = iflowContentDownloadService.loadIflowContent(groupId, agentId, organizationId);
        if (iflowContentDownload != null) {
            String content = iflowContentDownload.content();
            // Content that is empty or only whitespace, such as "   ", is sent as the fixed text
            // "Payload is empty" instead of an empty file.
            payload = content.isBlank() ? "Payload is empty".getBytes(StandardCharsets.UTF_8) : content.getBytes(StandardCharsets.UTF_8);

            // Replaces every character other than letters, digits, dot, underscore and hyphen, so
            // "Order Flow/v2" becomes "Order_Flow_v2.txt", keeping quotes and separators out of
            // the header.
            String safeFileName = iflowContentDownload.objectName().replaceAll("[^a-zA-Z0-9._-]", "_");

            // Labels the body as UTF-8 plain text to match the bytes encoded above, even though
            // the mapping declares octet-stream; headers and status are set before the body is
            // written.
            httpServletResponse.addHeader("Content-Type", "text/plain;charset=UTF-8");
            httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + safeFileName + ".txt\"");
            httpServletResponse.setStatus(200);
        } else {
            payload = "Document wasn't found".getBytes(StandardCharsets.UTF_8);

            // The not-found case sends a plain message body with status 404 and no attachment
            // headers.
            httpServletResponse.setStatus(404);
        }
        // The method returns void and writes the bytes itself, then flushes so they are sent to
        // the client.
        httpServletResponse.getOutputStream().write(payload);
        httpServletResponse.getOutputStream().flush();
    }

    @PostMapping(
            path = "/agents/{agentId}/search",
            consumes = "application/json",
            produces = "application/json"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto search(
            @PathVariable("agentId") String agentId,
            @RequestBody BpmnSearchRequest bpmnSearchRequest
    ) throws Exception {
        log.debug("POST /api/iflow-content/agents/{}/search. Request body: {}", agentId, bpmnSearchRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        List<TrackedObject> trackedObjects = iflowContentSearchService.searchTopK(bpmnSearchRequest, agentId, organizationId, batchMode);
        return ResponseDto.create().data(trackedObjects);
    }

    @PostMapping(
            path = "/agents/{agentId}/trackedObjectIds/{trackedObjectId}",
            consumes = "application/json",
            produces = "application/json"
    )
    @ResponseStatus(HttpStatus.OK)
    public void persistSingleIflowSearchContent(
            @PathVariable String agentId,
            @PathVariable String trackedObjectId
    ) {
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        // The tracked object is loaded by id and handed, with the path agent and the caller's
        // organization, to the generation service, which builds and stores its search content.
        iflowSearchContentGenerationService.persistSingleIflowSearchContent(
                trackedObjectDao.getById(trackedObjectId), agentId, organizationId, batchMode
        );
    }

}
