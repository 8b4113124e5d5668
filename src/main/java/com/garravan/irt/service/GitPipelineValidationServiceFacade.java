/*
 * Tells whether the Git pipeline accepted an iFlow by reading the pipeline's result file from the
 * agent's repository. When the agent has Git integration or pipeline integration switched off, it
 * returns VALIDATION_DISABLED without touching Git. Otherwise it clones or pulls the repository,
 * looks for the file and maps the file's first line to SUCCESS or FAILED. The whole file text is
 * returned as the details.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.git.GitIntegrationService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

/**
 * Reads what the customer's Git pipeline wrote about an iFlow: the file pipeline-validation.txt
 * in the iFlow's folder (package/iFlow) of the agent's repository. Its first line is the verdict
 * ("SUCCESS" or anything else for a failure), the rest its details.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GitPipelineValidationServiceFacade {

    static final String PIPELINE_VALIDATION_FILE_NAME = "pipeline-validation.txt";

    private final GitIntegrationService gitIntegrationService;

    public GitPipelineValidationResult getPipelineValidationResult(Agent agent, TrackedObject iflow) {
        if (!agent.getDeserializedAdditionalData().isGitIntegrationEnabled() || !agent.getDeserializedAdditionalData().isIntegrateWithGitPipelines()) {
            return new GitPipelineValidationResult(GitPipelineValidationResult.Status.VALIDATION_DISABLED, null);
        }
        Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
        // The clone or pull runs on every call, and try-with-resources closes the Git handle on
        // every return path and when an exception is thrown.
        try (Git git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData())) {
            // The path is work tree, then package name, then iFlow name, then the file; the names
            // are used as folder names unchanged.
            Path validationFile = git.getRepository().getWorkTree().toPath()
                .resolve(iflow.getSwcName())
                .resolve(iflow.getName())
                .resolve(PIPELINE_VALIDATION_FILE_NAME);
            // A missing file is a normal result here and does not raise an error.
            if (!Files.exists(validationFile)) {
                return new GitPipelineValidationResult(GitPipelineValidationResult.Status.FILE_NOT_FOUND, null);
            }
            String content = Files.readString(validationFile, StandardCharsets.UTF_8);
            // An empty file gives an empty verdict, which becomes FAILED. Letter case and
            // surrounding spaces are ignored, so " success " counts as SUCCESS.
            String verdict = content.lines().findFirst().orElse("").trim();
            GitPipelineValidationResult.Status status = GitPipelineValidationResult.Status.SUCCESS.name().equalsIgnoreCase(verdict)
                ? GitPipelineValidationResult.Status.SUCCESS
                : GitPipelineValidationResult.Status.FAILED;
            log.debug("Pipeline validation of {} on {}: {}", iflow.getName(), agent.getSystemId(), status);
            return new GitPipelineValidationResult(status, content);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Can't read pipeline validation of iFlow %s from the Git repository of agent %s", iflow.getName(), agent.getSystemId()), ex);
        }
    }
}
