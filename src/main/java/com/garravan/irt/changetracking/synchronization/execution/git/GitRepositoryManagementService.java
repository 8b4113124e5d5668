/*
 * Runs the Git stages of an agent's synchronization, but only for CPI and API_MANAGEMENT agents:
 * it clones or pulls the repository, optionally seeds it, updates the Gradle settings and finally
 * commits and pushes. The methods take their inputs from Camel headers. The Git handle returned by
 * initializeGitRepositoryIfNecessary is what the later methods expect in their "git" header, and a
 * null handle makes them do nothing. Both initialization and the commit message read the
 * initializeGitRepository flag of the CttSynchronizationResult that is stored under the
 * synchronization id in the Hazelcast map "cttAgentSynchronizationResults". A failure is logged,
 * is often added as a warning, and is rethrown only when error suppression is switched off.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.git.GitIntegrationService;
import com.garravan.irt.service.LicenseService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class GitRepositoryManagementService {

    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;

    private final GitIntegrationService gitIntegrationService;

    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final LicenseService licenseService;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Defaults to true, so Git failures are logged and the synchronization goes on; when set to
     * false, each caught failure is rethrown wrapped in ApplicationException.
     */
    @Value("${irt.git-integration.suppress-errors-during-synchronization:true}")
    private Boolean gitSuppressErrorsDuringSynchronization;

    public Git initializeGitRepositoryIfNecessary(
            @Header(value = "synchronizationId") String synchronizationId,
            @Header(value = "agent") Agent agent
    ) {
        // The result is null for any other platform or when Git integration is off in the agent's
        // data, and the later stages then skip Git.
        if ((!Platform.CPI.equals(agent.getPlatform()) && !Platform.API_MANAGEMENT.equals(agent.getPlatform())) || !agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            return null;
        }

        // The license check sits outside the try block, so anything it throws propagates whatever
        // the suppression setting is.
        licenseService.validateGitIntegrationLicenseEndDate(agent.getOrganizationId(), false);

        Git git = null;
        try {
            Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
            git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData());

            IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            // If no entry exists for this id, the next line fails inside the try block and is
            // handled like any other initialization error.
            CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
            if (synchronizationResult.isInitializeGitRepository()) {
                // The opening guard means that any agent which is not CPI here is API_MANAGEMENT;
                // only the CPI initializer receives the synchronization id.
                if (Platform.CPI.equals(agent.getPlatform())) {
                    cpiGitRepositoryManagementService.initializeGitCpiRepository(repoDirectoryPath, synchronizationId, agent, git);
                } else {
                    apiManagementGitRepositoryManagementService.initializeGitApiManagementRepository(repoDirectoryPath, agent, git);
                }
            }
        } catch (Exception ex) {
            log.error("Cannot initializeGitRepositoryIfNecessary: ", ex);
            // With suppression on, the method still returns git, which is null if the clone
            // failed, or the cloned repository if a later initialization step failed.
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException("Cannot initialize git repository: ", ex);
            }
        }
        return git;
    }

    public void updateSettingsIrtGradleFileInGitRepository(
            @Header(value = "synchronizationId") String synchronizationId,
            @Header(value = "git") Git git,
            @Header(value = "agent") Agent agent,
            @Header(value = "synchronizedRegistries") Set<RegistryType> registryTypes
    ) {
        // Acts only for CPI agents that have a repository and whose run synchronized the
        // CLOUD_INTEGRATION registry; everything else is a no-op. Only IOException is caught, so
        // other exceptions propagate unchanged.
        if (Platform.CPI.equals(agent.getPlatform()) && git != null && !CollectionUtils.isEmpty(registryTypes) && registryTypes.contains(RegistryType.CLOUD_INTEGRATION)) {
            try {
                cpiTrackedObjectSynchronizationService.updateSettingsIrtGradleFileInGitRepository(synchronizationId, git, agent);
            } catch (IOException ex) {
                String errorMessage = "Can't add/update gradle settings file in repository:";
                log.error(errorMessage, ex);
                trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
                if (!gitSuppressErrorsDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                }
            }
        }
    }

    public void pushChangesToGit(
            @Header(value = "synchronizationId") String synchronizationId,
            @Header(value = "git") Git git,
            @Header(value = "agent") Agent agent
    ) {
        if (!Platform.CPI.equals(agent.getPlatform()) && !Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            return;
        }
        try {
            // A null git means initialization was skipped or failed while errors were suppressed.
            if (git == null) {
                return;
            }

            // Copying the IRT-managed files over their standard names happens before the status
            // check, so the copies they stage count as uncommitted changes.
            updateNeededFileAutomaticallyIfNecessary(
                    git,
                    agent.getDeserializedAdditionalData().isUpdateBuildGradleAutomatically(),
                    "build-irt.gradle",
                    "build.gradle"
            );

            updateNeededFileAutomaticallyIfNecessary(
                    git,
                    agent.getDeserializedAdditionalData().isUpdateSettingsGradleAutomatically(),
                    "settings-irt.gradle",
                    "settings.gradle"
            );

            updateNeededFileAutomaticallyIfNecessary(
                    git,
                    agent.getDeserializedAdditionalData().isUpdateGitIgnoreAutomatically(),
                    ".gitignore-irt",
                    ".gitignore"
            );

            // JGit's uncommitted changes cover added, changed, removed, missing, modified and
            // conflicting files; untracked files that were never staged do not count.
            Set<String> uncommittedChanges = git.status().call().getUncommittedChanges();
            if (uncommittedChanges.isEmpty()) {
                log.debug("there is no uncommitted changes");
                return;
            }

            String commitMessage;

            IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

            if (synchronizationResult.isInitializeGitRepository()) {
                commitMessage = "Initialize or update Git repository";
            } else {
                Set<String> changedObjects = new HashSet<>();
                if (Platform.CPI.equals(agent.getPlatform())) {
                    for (String uncommittedFileName : uncommittedChanges) {
                        // For CPI the object is the second path segment, for example
                        // "pkg/iflow1/src/x.xml" gives "iflow1". Paths with fewer than two
                        // slashes, such as root build files, name no object.
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            changedObjects.add(StringUtils.substringBetween(uncommittedFileName, "/", "/"));
                        }
                    }
                } else {
                    for (String uncommittedFileName : uncommittedChanges) {
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            // For API management the object is the first segment, for example
                            // "proxy1/APIProxy/x.xml" gives "proxy1"; the two-slash minimum still
                            // applies.
                            changedObjects.add(StringUtils.substringBefore(uncommittedFileName, "/"));
                        }
                    }
                }
                // The HashSet removes duplicate names, but the order of names in the message is
                // unspecified; the list may be empty when every change was a shallow path.
                commitMessage = String.format("The following objects were updated: %s", StringUtils.join(changedObjects, ",\n"));
            }

            gitIntegrationService.commitAndPush(git, agent, commitMessage);
        } catch (Exception ex) {
            String errorMessage = "Can't push changes to git:";
            log.error(errorMessage, ex);
            trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException(errorMessage, ex);
            }
        }
    }

    /**
     * Does nothing when the flag is false; otherwise it overwrites the standard file with the IRT
     * copy from the work tree root and stages it. If the source file is missing, Files.copy throws
     * an IOException, which pushChangesToGit catches.
     */
    private void updateNeededFileAutomaticallyIfNecessary(Git git, boolean updateNeededFileAutomatically, String irtFileName, String gradleFileName) throws IOException, GitAPIException {
        if (updateNeededFileAutomatically) {
            Path sourceFile = Paths.get(git.getRepository().getWorkTree().getPath(), irtFileName);
            Path targetFile = Paths.get(git.getRepository().getWorkTree().getPath(), gradleFileName);
            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            git.add().addFilepattern(gradleFileName).call();
        }
    }
}
