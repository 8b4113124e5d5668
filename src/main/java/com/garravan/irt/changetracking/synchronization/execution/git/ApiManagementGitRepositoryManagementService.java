/*
 * Maintains a local git working tree that holds API management objects. Initialization seeds the
 * tree with the gradle templates and a gradle-irt.properties file of agent connection data. Adding
 * writes an API proxy or key-value map into a folder named after the object, registers the folder
 * in settings-irt.gradle and stages it. Deleting removes the folder and those registration lines
 * again. Adding runs through GitRepositoryOperations.addObjectToGitSynchronized with a Hazelcast
 * IMap and a synchronization id. Names starting with the configured virtual prefix are not
 * written, encrypted key-value maps are skipped, and the add and delete paths log exceptions
 * instead of throwing them.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiManagementObjectModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.map.IMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Service that provide support functionality for Git Api Management Repository to operate with git repository.
 */
@Service
@Slf4j
public class ApiManagementGitRepositoryManagementService {

    /**
     * Used only during initialization, to add connection properties to gradle-irt.properties.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * The three classpath templates are handed to GitRepositoryOperations.initializeGitFiles when
     * a repository is set up.
     */
    private final Resource buildIrtTemplateGradleResource;
    private final Resource settingsIrtTemplateGradleResource;
    private final Resource gitignoreIrtTemplateResource;
    /**
     * Set by irt.ctt.api-mgmt.virtual-object-prefix, with Z_ as the default; an object named
     * Z_Orders is then never written by either add method, while Orders is written.
     */
    private final String virtualObjectPrefix;

    public ApiManagementGitRepositoryManagementService(
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("classpath:git-repository-files/api-management/build-irt-template.gradle") Resource buildIrtTemplateGradleResource,
        @Value("classpath:git-repository-files/api-management/settings-irt-template.gradle") Resource settingsIrtTemplateGradleResource,
        @Value("classpath:git-repository-files/api-management/.gitignore-irt-template") Resource gitignoreIrtTemplateResource,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String virtualObjectPrefix
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.buildIrtTemplateGradleResource = buildIrtTemplateGradleResource;
        this.settingsIrtTemplateGradleResource = settingsIrtTemplateGradleResource;
        this.gitignoreIrtTemplateResource = gitignoreIrtTemplateResource;
        this.virtualObjectPrefix = virtualObjectPrefix;
    }

    /**
     * Initialize the git repository with the build and settings gradle templates, the .gitignore template
     * and the gradle-irt.properties file filled with the agent connection data.<br>
     *
     * @param directoryPath git repository path
     * @param agent         agent entity
     * @param git           git repository object
     * @throws IOException as one of declared exceptions
     */
    public void initializeGitApiManagementRepository(Path directoryPath,
                                                     Agent agent,
                                                     Git git) throws IOException, GitAPIException {
        String gradleIrtPropertiesFileName = "gradle-irt.properties";
        // initializeGitFiles returns the path of the properties file that the writes below append
        // to; each write opens it with APPEND only, so the file must already exist or
        // NoSuchFileException is thrown.
        Path gradleIrtPropertiesFilePath = GitRepositoryOperations.initializeGitFiles(
            directoryPath,
            git,
            gradleIrtPropertiesFileName,
            buildIrtTemplateGradleResource,
            settingsIrtTemplateGradleResource,
            gitignoreIrtTemplateResource
        );
        // Keys are written one per line in a fixed order, using getBytes() with the platform
        // default charset; the username, password and public API client credentials are left
        // empty.
        Files.write(gradleIrtPropertiesFilePath, String.format("apiManagementUrl=%s\n", agent.getUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "apiManagementUsername=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "apiManagementPassword=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format(
                "cloudPlatformType=%s\n",
                agent.getDeserializedAdditionalData().getCloudPlatformType()
            ).getBytes(), StandardOpenOption.APPEND
        );
        // defaultIfBlank turns a null or blank OAuth URL into an empty value, so the line reads
        // oauthTokenUrl= rather than oauthTokenUrl=null; cloudPlatformType and authenticationType
        // have no such default, so a null value prints as null.
        Files.write(gradleIrtPropertiesFilePath, String.format(
                "oauthTokenUrl=%s\n",
                StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getOauthUrl(), "")
            ).getBytes(), StandardOpenOption.APPEND
        );
        Files.write(gradleIrtPropertiesFilePath, String.format(
                "authenticationType=%s\n",
                agent.getDeserializedAdditionalData().getAuthenticationType()
            ).getBytes(), StandardOpenOption.APPEND
        );
        Files.write(gradleIrtPropertiesFilePath, String.format(
                "publicApiUrl=%s\n",
                StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getPublicApiUrl(), "")
            ).getBytes(), StandardOpenOption.APPEND
        );
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        // The double newline leaves a blank line before any content appended afterwards.
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientSecret=\n\n".getBytes(), StandardOpenOption.APPEND);

        GitRepositoryOperations.addConnectionProperties(gradleIrtPropertiesFilePath, httpClientsFactory);
        // Stages the properties file by its name relative to the work tree; nothing is committed
        // here.
        git.add().addFilepattern(gradleIrtPropertiesFileName).call();
    }

    /**
     * Add api management object to Git Repository with synchronization.
     *
     * @param git                                  git repository
     * @param trackedObject                        tracked object added to the repository
     * @param loadedApiManagementObjectResult      contains loaded api management object result
     * @param agent                                agent
     * @param cttSynchronizationResultMap          <i>IMap</i> object to store synchronization details
     * @param synchronizationId                    id of synchronization
     */
    public void addApiManagementObjectToGitSynchronized(Git git,
                                                        TrackedObject trackedObject,
                                                        LoadedApiManagementObjectResult loadedApiManagementObjectResult,
                                                        Agent agent,
                                                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
                                                        String synchronizationId) {
        // Returns before the synchronized helper is called, so nothing is written to the tree for
        // encrypted key-value maps.
        if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(trackedObject.getObjectType())) {
            return;
        }
        GitRepositoryOperations.addObjectToGitSynchronized(
            (elem, synchronizedMap) -> {
                if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                    addApiProxyToGit(git, trackedObject, loadedApiManagementObjectResult.getApiManagementObjectModel(), agent);
                } else {
                    addKeyValueMapToGit(git, trackedObject, loadedApiManagementObjectResult.getApiManagementObjectModel(), agent);
                }
            },
            cttSynchronizationResultMap,
            synchronizationId
        );
    }

    /**
     * Delete folder from git repository.<br>
     *
     * @param git          git repository
     * @param trackedObject     tracked object to be deleted
     * @param agent              agent
     */
    public void deleteFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        // Any exception is logged rather than thrown, so a failure partway through can leave the
        // folder or the settings lines in place.
        try {
            String apiManagementObjectName = trackedObject.getName();
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            // Each object's folder is named after the object itself; for example, object Orders
            // maps to <worktree>/Orders.
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", apiManagementObjectName));

            // A missing folder ends the method early, so settings-irt.gradle is left unchanged as
            // well.
            if (Files.notExists(directoryPath)) {
                return;
            }

            // The folder is always removed for key-value maps, and for API proxies unless the
            // agent skips business objects in git; in that mode only the settings lines are
            // removed.
            if (!TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())
                || !agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                List<Path> sourceFolderPaths;
                // Reversing the walk order puts children before their parents (for example
                // Orders/a/b.xml, then Orders/a, then Orders), so each directory is already empty
                // when it is deleted; try-with-resources closes the walk stream.
                try (Stream<Path> walkStream = Files.walk(directoryPath)) {
                    sourceFolderPaths = walkStream
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
                }
                for (Path path : sourceFolderPaths) {
                    Files.deleteIfExists(path);
                }
            }

            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            if (Files.exists(settingIrtPath)) {
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine;
                String projectLine;
                if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                    // Removal compares whole lines with equals, so these strings must match
                    // exactly what addApiProxyToGit and addKeyValueMapToGit write; for Orders as a
                    // proxy, the include line is include "apiproxy-Orders".
                    includeLine = String.format("include \"apiproxy-%s\"", apiManagementObjectName);
                    projectLine = String.format("project (\":apiproxy-%s\").projectDir = file(\"%s\")", apiManagementObjectName, apiManagementObjectName);
                } else {
                    includeLine = String.format("include \"keyvaluemap-%s\"", apiManagementObjectName);
                    projectLine = String.format("project (\":keyvaluemap-%s\").projectDir = file(\"%s\")", apiManagementObjectName, apiManagementObjectName);
                }
                List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
                List<String> updatedLines = ListUtils.select(
                    lines,
                    line -> !line.equals(includeLine) && !line.equals(projectLine)
                );

                // Passing false overwrites the file with the remaining lines; writeLines ends each
                // line with the system line separator.
                FileUtils.writeLines(settingIrtFile, updatedLines, false);
            }

        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Writes the bundled proxy model into the object's folder. When the agent skips business
     * objects, it only makes sure the folder exists, so the projectDir entry registered next still
     * names an existing directory.
     */
    private void addApiProxyToGit(Git git,
                                  TrackedObject apiProxy,
                                  ApiManagementObjectModel apiManagementObjectModel,
                                  Agent agent) {
        try {
            String objectName = apiProxy.getName();
            if (objectName.startsWith(virtualObjectPrefix)) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", objectName));
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                GitRepositoryOperations.addTrackedObjectToGitRepository(
                    apiManagementObjectModel.getBundledModel(),
                    agent.getDeserializedAdditionalData().getIgnoreFiles(),
                    objectName,
                    directoryPath
                );
            } else if (Files.notExists(directoryPath)) {
                Files.createDirectories(directoryPath);
            }

            // A failure in the settings update is logged on its own, so the folder is still staged
            // afterwards.
            try {
                String includeLine = String.format("include \"apiproxy-%s\"", objectName);
                String projectLine = String.format("project (\":apiproxy-%s\").projectDir = file(\"%s\")", objectName, objectName);

                GitRepositoryOperations.updateSettingIrtGradleFile(gitRepositoryPath, includeLine, projectLine);
            } catch (Exception ex) {
                log.error("Cannot add/update Garravan files in repository: ", ex);
            }

            // The relative path is converted to forward slashes before it is used as the git file
            // pattern; a Windows path such as a\b becomes a/b.
            Path relativePathToApiProxyFolder = gitRepositoryPath.relativize(directoryPath);
            git.add().addFilepattern(relativePathToApiProxyFolder.toString().replace("\\", "/")).call();
        } catch (Exception ex) {
            log.error("Cannot update file in repository: ", ex);
        }
    }

    /**
     * Stores the bundled model as a single file named after the object inside its folder; for
     * example, key-value map Rates becomes Rates/Rates.json.
     */
    private void addKeyValueMapToGit(Git git,
                                     TrackedObject keyValueMap,
                                     ApiManagementObjectModel apiManagementObjectModel,
                                     Agent agent) {
        try {
            String objectName = keyValueMap.getName();
            if (objectName.startsWith(virtualObjectPrefix)) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", objectName));

            Path pathToTrackedObjectFile = Paths.get(directoryPath.toString(), String.format("%s.json", objectName));

            try {
                // Old files are cleared first, with the agent's ignore files and false passed to
                // the helper, because createFile fails with FileAlreadyExistsException if the JSON
                // file is still present.
                GitRepositoryOperations.deleteOldTrackedObjectFiles(
                    agent.getDeserializedAdditionalData().getIgnoreFiles(),
                    directoryPath,
                    false
                );
                File trackedObjectFile = Files.createFile(pathToTrackedObjectFile).toFile();
                FileUtils.writeByteArrayToFile(trackedObjectFile, apiManagementObjectModel.getBundledModel());
            } catch (Exception ex) {
                // On any failure the partly written JSON file is deleted without logging, and the
                // method still goes on to update the settings and stage the folder.
                Files.deleteIfExists(pathToTrackedObjectFile);
            }

            try {
                String includeLine = String.format("include \"keyvaluemap-%s\"", objectName);
                String projectLine = String.format("project (\":keyvaluemap-%s\").projectDir = file(\"%s\")", objectName, objectName);

                GitRepositoryOperations.updateSettingIrtGradleFile(gitRepositoryPath, includeLine, projectLine);
            } catch (Exception ex) {
                log.error("Cannot add/update Garravan files in repository: ", ex);
            }

            // Stages the key-value map folder using the same forward-slash pattern as the proxy
            // path.
            Path relativePathToApiProxyFolder = gitRepositoryPath.relativize(directoryPath);
            git.add().addFilepattern(relativePathToApiProxyFolder.toString().replace("\\", "/")).call();
        } catch (Exception ex) {
            log.error("Cannot update file in repository: ", ex);
        }
    }
}
