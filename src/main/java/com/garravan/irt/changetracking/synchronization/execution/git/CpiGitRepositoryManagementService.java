/*
 * Builds and maintains a Git working tree that mirrors tracked integration objects as a Gradle
 * multi-project. initializeGitCpiRepository seeds a fresh repository with template build files and
 * the classpath "common" folder, and fills a properties file with agent and OAuth client values.
 * After that, per-object calls write package metadata, artifact contents or generated
 * documentation into folders laid out as package/TypeFolder/artifact and stage them with JGit,
 * while matching include and projectDir lines are added to or removed from settings-irt.gradle.
 * The two static maps are the shared source for the short prefix and type folder that every path
 * and settings line is built from.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.commons.XMLUtils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.git.GitIntegrationService;
import com.garravan.irt.service.configuration.IrtOauthClientService;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiGitRepositoryManagementService {

    /**
     * Gives the short prefix used in Gradle project names, e.g. CPI_IFLOW maps to "iflow" and
     * yields the project name "iflow-<artifact>". It holds the same five types as
     * OBJECT_TYPE_TO_FOLDER_NAME_MAP; PACKAGE is in neither, so the delete methods that check this
     * map reject packages with IllegalArgumentException.
     */
    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_PREFIX_MAP = new HashMap<>();

    /**
     * Gives the folder that sits between the package folder and the artifact folder, so an iflow
     * "Order" in package "PkgA" lives under PkgA/IntegrationFlow/Order.
     */
    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_FOLDER_NAME_MAP;

    private final IrtOauthClientService irtOauthClientService;

    private final HttpClientsFactory httpClientsFactory;

    /**
     * Together with the next two template resources, this is passed to
     * GitRepositoryOperations.initializeGitFiles when a repository is first set up.
     */
    private final Resource buildIrtTemplateGradleResource;

    private final Resource settingsIrtTemplateGradleResource;

    private final Resource gitignoreIrtTemplateResource;

    /**
     * Copied as gradle.properties into each iflow folder, but only if that file is not there yet.
     */
    private final Resource gradleIrtTemplateForEachIflowPropertiesResource;

    private final ScenarioDocumentationService scenarioDocumentationService;

    private final GitIntegrationService gitIntegrationService;

    /**
     * Comes from the report.url property and is written as irtUrl into the generated properties
     * file.
     */
    private final String irtUrl;

    /**
     * Written as irtDeploymentType into the generated properties file.
     */
    private final String deploymentType;

    static {
        // Both maps are filled once, at class load, and are only read after that.
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_IFLOW, "iflow");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.VALUE_MAPPING, "vm");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.SCRIPT_COLLECTION, "sc");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_MESSAGE_MAPPING, "mm");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, "fl");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP = new HashMap<>();
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_IFLOW, "IntegrationFlow");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.VALUE_MAPPING, "ValueMapping");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.SCRIPT_COLLECTION, "ScriptCollection");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_MESSAGE_MAPPING, "MessageMapping");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, "FunctionLibraries");
    }

    /**
     * Spring injects this constructor; the qualifier selects one named HttpClientsFactory bean,
     * which is used only for the connection properties written during initialization.
     */
    public CpiGitRepositoryManagementService(GitIntegrationService gitIntegrationService,
                                             IrtOauthClientService irtOauthClientService,
                                             @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                             @Value("classpath:git-repository-files/cpi/build-irt-template.gradle") Resource buildIrtTemplateGradleResource,
                                             @Value("classpath:git-repository-files/cpi/settings-irt-template.gradle") Resource settingsIrtTemplateGradleResource,
                                             @Value("classpath:git-repository-files/cpi/.gitignore-irt-template") Resource gitignoreIrtTemplateResource,
                                             @Value("classpath:git-repository-files/cpi/gradle-irt-template-for-each-iflow.properties") Resource gradleIrtTemplateForEachIflowPropertiesResource,
                                             ScenarioDocumentationService scenarioDocumentationService,
                                             @Value("${report.url}") String irtUrl,
                                             @Value("${irt.deployment-type}") String deploymentType) {
        this.gitIntegrationService = gitIntegrationService;
        this.irtOauthClientService = irtOauthClientService;
        this.httpClientsFactory = httpClientsFactory;
        this.buildIrtTemplateGradleResource = buildIrtTemplateGradleResource;
        this.settingsIrtTemplateGradleResource = settingsIrtTemplateGradleResource;
        this.gitignoreIrtTemplateResource = gitignoreIrtTemplateResource;
        this.gradleIrtTemplateForEachIflowPropertiesResource = gradleIrtTemplateForEachIflowPropertiesResource;
        this.scenarioDocumentationService = scenarioDocumentationService;
        this.irtUrl = irtUrl;
        this.deploymentType = deploymentType;
    }

    /**
     * Sets up a new repository in order: template files, then the classpath common folder, then an
     * OAuth client registered for this synchronization, then the properties file built from that
     * client and the agent, and finally staging of that file. A failure in the client registration
     * or in any write stops the sequence, because the exceptions propagate out of the method.
     */
    public void initializeGitCpiRepository(
        Path directoryPath,
        String synchronizationId,
        Agent agent,
        Git git
    ) throws IOException, GitAPIException {

        String gradleIrtPropertiesFileName = "gradle-irt.properties";

        // The returned path is the properties file that all the APPEND writes below extend. APPEND
        // without CREATE requires the file to exist already, so this call must run first.
        Path gradleIrtPropertiesFilePath = GitRepositoryOperations.initializeGitFiles(
            directoryPath,
            git,
            gradleIrtPropertiesFileName,
            buildIrtTemplateGradleResource,
            settingsIrtTemplateGradleResource,
            gitignoreIrtTemplateResource
        );

        String classpathCommonRoot = "git-repository-files/cpi/common/";
        // The ** pattern matches every resource under the common folder, including the folder
        // itself. Sorting by URI length puts parents ahead of their contents before they are
        // copied.
        Resource[] resources = sortResourcesByPathLength(gitIntegrationService.loadResources("classpath:" + classpathCommonRoot + "**"));
        String gitRelativeRoot = "common/";
        for (Resource resource : resources) {
            String resourceUri = resource.getURI().toString();
            // A resource URI without the root segment cannot be mapped into the repository, so it
            // is skipped.
            int rootIndex = resourceUri.indexOf(classpathCommonRoot);
            if (rootIndex < 0) {
                continue;
            }
            // Example: a URI ending in "git-repository-files/cpi/common/scripts/a.groovy" gives
            // "scripts/a.groovy" and a relative path of "common/scripts/a.groovy". The common root
            // itself leaves an empty remainder and maps to "common/".
            String pathWithinCommon = resourceUri.substring(rootIndex + classpathCommonRoot.length());
            String relativePath = StringUtils.isBlank(pathWithinCommon) ? gitRelativeRoot : gitRelativeRoot + pathWithinCommon;
            log.debug("relativePath={}, resource uri={}, pathWithinCommon={}", relativePath, resourceUri, pathWithinCommon);
            // The whole sorted array is passed along with the single resource that is being
            // copied.
            GitRepositoryOperations.copyFolderToGitRepository(
                directoryPath,
                git,
                resource,
                relativePath,
                resources
            );
        }

        // Each synchronization registers its own OAuth client, named after the synchronization id,
        // under the agent's organization with the fixed scope list below.
        RegisterOauthClientRequest registerOauthClientRequest = new RegisterOauthClientRequest();
        registerOauthClientRequest.setClientName(String.format("Synchronization %s client", synchronizationId));
        registerOauthClientRequest.setScopes(Arrays.asList("test-suite:read", "test-suite:run", "test-case:read", "test-suite-run:read", "ctt:sync", "polling:manage"));
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
            registerOauthClientRequest,
            agent.getOrganizationId(),
            "Synchronization process"
        );

        // Each property is appended as a separate "key=value\n" line, so the order of these calls
        // is the order of lines in the file. Keys written with nothing after "=" get an empty
        // value.
        Files.write(gradleIrtPropertiesFilePath, String.format("cpiUrl=%s\n", agent.getUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "cpiUsername=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "cpiPassword=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("cloudPlatformType=%s\n", agent.getDeserializedAdditionalData().getCloudPlatformType()).getBytes(), StandardOpenOption.APPEND);
        // defaultIfBlank turns a null or blank value into "", so the line reads "loginPageUrl="
        // and not "loginPageUrl=null". Plain String.format would print a null as the text "null".
        Files.write(gradleIrtPropertiesFilePath, String.format("loginPageUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getLoginUrl(), "")).getBytes(), StandardOpenOption.APPEND);

        Files.write(gradleIrtPropertiesFilePath, String.format("ssoUrl=%s\n", agent.getDeserializedAdditionalData().getSsoUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("webApiAccessMode=%s\n", agent.getDeserializedAdditionalData().getWebApiAccessMode()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "#if SAP_PASSPORT webApiAccessMode is enabled, it's recommended to put a SAP Passport certificate in the /certificates folder\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "certificatePath=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "certificatePassword=\n".getBytes(), StandardOpenOption.APPEND);

        Files.write(gradleIrtPropertiesFilePath, String.format("samlUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getSamlUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("garravanAgentId=%s\n", agent.getId()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("idpName=%s\n", StringUtils.defaultIfBlank(agent.getIdpName(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "idpApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "idpApiClientSecret=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("oauthTokenUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getOauthUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("authenticationType=%s\n", agent.getDeserializedAdditionalData().getAuthenticationType()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("publicApiUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getPublicApiUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientSecret=\n".getBytes(), StandardOpenOption.APPEND);

        // The next block links the generated build back to this service: its URL, the credentials
        // of the client registered above, and the deployment type.
        Files.write(gradleIrtPropertiesFilePath, String.format("irtUrl=%s\n", irtUrl).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtClientId=%s\n", registerOauthClientResponse.getClientId()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtClientSecret=%s\n", registerOauthClientResponse.getClientSecret()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "irtTestSystemId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtDeploymentType=%s\n", deploymentType).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "#use irtDeploymentType=cloud for cloud version of Garravan Tool or irtDeploymentType=on-premise for on-premise version\n\n".getBytes(), StandardOpenOption.APPEND);

        // Runs after all the appends, so the connection properties end up after the
        // irtDeploymentType comment.
        GitRepositoryOperations.addConnectionProperties(gradleIrtPropertiesFilePath, httpClientsFactory);

        // Stages only the properties file, by its name relative to the work tree root.
        git.add().addFilepattern(gradleIrtPropertiesFileName).call();
    }

    /**
     * Removes an artifact folder at package/artifact, with no type folder level;
     * deleteArtifactFolderFromGitRepository uses package/TypeFolder/artifact. Every failure,
     * including an unsupported type, is caught and only logged, so callers never see an exception.
     */
    @Deprecated
    public void deleteOldArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            // Only the five mapped artifact types are accepted. The exception thrown here ends up
            // in the catch below.
            if (!OBJECT_TYPE_TO_PREFIX_MAP.containsKey(trackedObject.getObjectType())) {
                throw new IllegalArgumentException("Git synchronization doesn't support " + trackedObject.getObjectType());
            }

            String artifactName = trackedObject.getName();
            // Artifacts whose name starts with "Garravan", and artifacts in packages whose displayed
            // name starts with "Z_", are never touched.
            if (artifactName.startsWith("Garravan") || trackedObject.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }

            // For an artifact, getSwcName holds the name of its package, which is the top-level
            // folder.
            String packageName = trackedObject.getSwcName();

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            Path artifactDirectoryPath = Paths.get(
                gitRepositoryPath.toString(),
                String.format("%s/%s/", packageName, artifactName)
            );

            // With the agent's skip-business-objects flag set, the folder is left in place.
            if (Files.exists(artifactDirectoryPath) && !agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                List<Path> sourceFolderPaths;
                // Files.walk lists the folder before its contents. Reverse lexical order puts
                // "a/b/file" ahead of "a/b" and "a", so each directory is already empty when it is
                // deleted; deleting a non-empty directory would fail. The try-with-resources block
                // closes the directory stream.
                try (Stream<Path> walkStream = Files.walk(artifactDirectoryPath)) {
                    sourceFolderPaths = walkStream
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
                }

                for (Path path : sourceFolderPaths) {
                    Files.deleteIfExists(path);
                }
            }

        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Removes the settings-irt.gradle lines of many tracked objects in a single rewrite of the
     * file. Nothing happens when the file is absent.
     */
    public void deletePackagesAndArtifactsFromSettingIrtGradleFile(
        Path gitRepositoryPath,
        List<TrackedObject> trackedObjects
    ) throws IOException {

        // Sets remove duplicates and give constant-time lookup while the file's lines are
        // filtered.
        Set<String> includeLines = new HashSet<>();
        Set<String> projectLines = new HashSet<>();

        Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (Files.exists(settingIrtPath)) {
            for (TrackedObject trackedObject : trackedObjects) {
                String includeLine;
                String projectLine;
                // Packages use their own name as the project path and folder. Artifacts use
                // "package:prefix-name" and package/TypeFolder/name. Each string has to match a
                // settings line character for character to be removed.
                if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                    includeLine = String.format("include \"%s\"", trackedObject.getName());
                    projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", trackedObject.getName(), trackedObject.getName());
                } else {
                    String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
                    includeLine = String.format("include \"%s:%s-%s\"", trackedObject.getSwcName(), prefix, trackedObject.getName());
                    projectLine = String.format(
                        "project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                        trackedObject.getSwcName(),
                        prefix,
                        trackedObject.getName(),
                        trackedObject.getSwcName(),
                        OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()),
                        trackedObject.getName()
                    );
                }
                includeLines.add(includeLine);
                projectLines.add(projectLine);
            }

            File settingIrtFile = settingIrtPath.toFile();
            // The Set overload is used here, so the file is read and rewritten only once for the
            // whole batch.
            deleteLinesFromSettingsIrtFile(settingIrtFile, includeLines, projectLines);
        }
    }

    /**
     * Deletes an artifact folder and its two settings-irt.gradle lines. The settings lines are
     * removed even when the folder is missing or kept because of the skip flag, and any exception
     * is logged instead of being thrown.
     */
    public void deleteArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            if (!OBJECT_TYPE_TO_PREFIX_MAP.containsKey(trackedObject.getObjectType())) {
                throw new IllegalArgumentException("Git synchronization doesn't support " + trackedObject.getObjectType());
            }

            String artifactName = trackedObject.getName();
            // Same exclusion rule as the deprecated method: these artifacts are neither deleted
            // nor unregistered.
            if (artifactName.startsWith("Garravan") || trackedObject.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }

            String packageName = trackedObject.getSwcName();

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            // Builds the same path that getArtifactDirectoryPath builds, e.g.
            // PkgA/ValueMapping/Codes for a value mapping "Codes".
            Path artifactDirectoryPath = Paths.get(
                gitRepositoryPath.toString(),
                String.format("%s/%s/%s/", packageName, OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()), artifactName)
            );

            // Reverse-ordered walk, as in the deprecated method, so files go before the
            // directories that contain them.
            if (Files.exists(artifactDirectoryPath) && !agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                List<Path> sourceFolderPaths;
                try (Stream<Path> walkStream = Files.walk(artifactDirectoryPath)) {
                    sourceFolderPaths = walkStream
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
                }

                for (Path path : sourceFolderPaths) {
                    Files.deleteIfExists(path);
                }
            }

            // Example lines removed for iflow "Order" in "PkgA": include "PkgA:iflow-Order" and
            // project (":PkgA:iflow-Order").projectDir = file("PkgA/IntegrationFlow/Order").
            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            if (Files.exists(settingIrtPath)) {
                String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine = String.format("include \"%s:%s-%s\"", packageName, prefix, artifactName);
                String projectLine = String.format(
                    "project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                    packageName,
                    prefix,
                    artifactName,
                    packageName,
                    OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()),
                    artifactName
                );
                // The single-line overload compares each line with equals, so a line that differs
                // only in whitespace stays in the file.
                deleteLinesFromSettingsIrtFile(settingIrtFile, includeLine, projectLine);
            }
        } catch (Exception ex) {
            // A failure here, including one while reading or writing the settings file, is only
            // logged.
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Deletes a package folder with everything inside it, then its settings lines. Unlike the
     * artifact version, an absent folder ends the method early, so the settings lines are then
     * left untouched.
     */
    public void deletePackageFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            String packageName = trackedObject.getName();
            // Here the "Z_" check is on the package's own name; the artifact methods check the
            // package's displayed name.
            if (packageName.startsWith("Z_")) {
                return;
            }

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            Path packageDirectoryPath = Paths.get(
                gitRepositoryPath.toString(),
                String.format("%s/", packageName)
            );

            // A missing folder returns before any settings-file change.
            if (Files.notExists(packageDirectoryPath)) {
                return;
            }

            // The skip flag keeps the folder, but the settings lines below are still removed.
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                List<Path> sourceFolderPaths;
                try (Stream<Path> walkStream = Files.walk(packageDirectoryPath)) {
                    sourceFolderPaths = walkStream
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
                }

                for (Path path : sourceFolderPaths) {
                    Files.deleteIfExists(path);
                }
            }

            // Example lines for package "PkgA": include "PkgA" and project (":PkgA").projectDir =
            // file("PkgA").
            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            if (Files.exists(settingIrtPath)) {
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine = String.format("include \"%s\"", packageName);
                String projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", packageName, packageName);
                deleteLinesFromSettingsIrtFile(settingIrtFile, includeLine, projectLine);
            }
        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Sends a tracked object to the package or artifact writer by its type. Any other type matches
     * no case and is ignored without an error. For PACKAGE the model is cast to PackageModel, so a
     * different model type throws ClassCastException here.
     */
    public void addTrackedObjectToGitSynchronized(
        Git git,
        TrackedObject trackedObjectArtifact,
        CpiObjectModel cpiObjectModel,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        switch (trackedObjectArtifact.getObjectType()) {
            case PACKAGE: {
                addPackageToGitSynchronized(git, trackedObjectArtifact, (PackageModel) cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                break;
            }
            case CPI_IFLOW:
            case VALUE_MAPPING:
            case SCRIPT_COLLECTION:
            case CPI_MESSAGE_MAPPING:
            case CPI_FUNCTION_LIBRARIES: {
                addArtifactToGitSynchronized(git, trackedObjectArtifact, cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                break;
            }
        }
    }

    /**
     * Builds one include line and one projectDir line per package name, in the iteration order of
     * the given set, and hands them to GitRepositoryOperations.updateSettingIrtGradleFile.
     */
    public void addPackagesToSettingIrtGradleFile(
        Set<String> packageNames,
        Path gitRepositoryPath
    ) throws IOException {

        List<String> includeLines = new ArrayList<>();
        List<String> projectLines = new ArrayList<>();

        for (String packageName : packageNames) {
            String includeLine = String.format("include \"%s\"", packageName);
            String projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", packageName, packageName);
            includeLines.add(includeLine);
            projectLines.add(projectLine);
        }

        // The two lists line up index by index: position i in each belongs to the same package.
        GitRepositoryOperations.updateSettingIrtGradleFile(
            gitRepositoryPath,
            includeLines,
            projectLines
        );
    }

    /**
     * Builds the settings lines for artifacts. Example: iflow "Order" in "PkgA" gives include
     * "PkgA:iflow-Order" and project (":PkgA:iflow-Order").projectDir =
     * file("PkgA/IntegrationFlow/Order").
     */
    public void addArtifactsToSettingIrtGradleFile(
        List<TrackedObject> trackedObjects,
        Path gitRepositoryPath
    ) throws IOException {
        List<String> includeLines = new ArrayList<>();
        List<String> projectLines = new ArrayList<>();

        for (TrackedObject trackedObject : trackedObjects) {
            String packageName = trackedObject.getSwcName();
            String artifactName = trackedObject.getName();
            String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
            TrackedObjectType objectType = trackedObject.getObjectType();
            // This must produce exactly the strings that the delete methods build, or later
            // removals will not find these lines.
            String includeLine = String.format("include \"%s:%s-%s\"", packageName, prefix, artifactName);
            String projectLine = String.format(
                "project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                packageName,
                prefix,
                artifactName,
                packageName,
                OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(objectType),
                artifactName
            );
            includeLines.add(includeLine);
            projectLines.add(projectLine);
        }

        GitRepositoryOperations.updateSettingIrtGradleFile(
            gitRepositoryPath,
            includeLines,
            projectLines
        );
    }

    /**
     * Wraps addArtifactToGit in a callback for addObjectToGitSynchronized. The callback ignores
     * both of its parameters and works only on the captured values.
     */
    private void addArtifactToGitSynchronized(
        Git git,
        TrackedObject trackedObjectArtifact,
        CpiObjectModel cpiObjectModel,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        GitRepositoryOperations.addObjectToGitSynchronized(
            (elem, synchronizedMap) -> addArtifactToGit(
                git,
                trackedObjectArtifact,
                cpiObjectModel,
                agent
            ),
            cttSynchronizationResultMap,
            synchronizationId
        );
    }

    /**
     * Builds the spreadsheet documentation for a tracked object and writes it into that object's
     * artifact folder. Any failure, in building or writing, is logged and not rethrown.
     */
    public void buildIFlowDocumentationAndAddToGitSynchronized(
        Git git,
        TrackedObject trackedObject,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId,
        boolean batchMode
    ) {
        try {
            // The report is built before addObjectToGitSynchronized is called, so only the file
            // write runs inside the callback. The request carries the object id and a null second
            // argument.
            MutablePair<String, ByteArrayOutputStream> report = scenarioDocumentationService.buildScenarioDocumentation(
                new GenerateScenarioDocumentationReportRequest(trackedObject.getId(), null), trackedObject.getOrganizationId(), batchMode
            );
            // report.getRight() holds the generated workbook bytes; getLeft() is not used.
            GitRepositoryOperations.addObjectToGitSynchronized(
                (elem, synchronizedMap) -> addIFlowDocumentationToGit(
                    git,
                    trackedObject,
                    report.getRight().toByteArray(),
                    agent
                ),
                cttSynchronizationResultMap,
                synchronizationId
            );
        } catch (Exception ex) {
            log.error("Can't build IFlow documentation: ", ex);
        }
    }

    /**
     * Same wrapping as addArtifactToGitSynchronized, with addPackageToGit as the callback.
     */
    private void addPackageToGitSynchronized(
        Git git,
        TrackedObject trackedObjectDocument,
        PackageModel packageModel,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        GitRepositoryOperations.addObjectToGitSynchronized(
            (elem, synchronizedMap) -> addPackageToGit(
                git,
                trackedObjectDocument,
                packageModel,
                agent
            ),
            cttSynchronizationResultMap,
            synchronizationId
        );
    }

    /**
     * Writes a package's info XML into its top-level folder and stages that folder. Errors are
     * logged together with the package name.
     */
    private void addPackageToGit(
        Git git,
        TrackedObject trackedObjectDocument,
        PackageModel packageModel,
        Agent agent
    ) {
        try {
            String packageName = trackedObjectDocument.getName();
            // The exclusion uses the displayed name, while the folder is named after getName().
            if (trackedObjectDocument.getDisplayedName().startsWith("Z_")) {
                return;
            }

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            Path packageDirectoryPath = Paths.get(
                gitRepositoryPath.toString(),
                String.format("%s/", packageName)
            );

            addPackageMetaDataToGitRepository(
                packageModel.getBundledModel(),
                agent,
                packageDirectoryPath
            );

            // The path is made relative to the work tree because JGit filepatterns are relative to
            // the repository root.
            Path relativePathToPackageFolder = gitRepositoryPath.relativize(
                packageDirectoryPath
            );

            // On Windows relativize gives backslashes, but JGit patterns need forward slashes. A
            // folder pattern stages every file under that folder.
            git.add().addFilepattern(relativePathToPackageFolder.toString().replace("\\", "/")).call();
        } catch (Exception ex) {
            log.error(String.format("Cannot update package %s in repository: ", trackedObjectDocument.getName()), ex);
        }
    }

    /**
     * Replaces the package folder's contents with a freshly pretty-printed
     * integration-package-info.xml. On failure the half-written file is removed and the exception
     * is swallowed, so the caller still stages the folder.
     */
    private void addPackageMetaDataToGitRepository(
        byte[] bundledModel,
        Agent agent,
        Path trackedObjectDirectoryPath
    ) throws IOException {
        Path pathToTrackedObjectFile = Paths.get(
            trackedObjectDirectoryPath.toString(),
            "integration-package-info.xml"
        );
        try {
            // The final false argument is passed through to GitRepositoryOperations unchanged.
            GitRepositoryOperations.deleteOldTrackedObjectFiles(
                agent.getDeserializedAdditionalData().getIgnoreFiles(),
                trackedObjectDirectoryPath,
                false
            );

            // Files.createFile throws if the file already exists or if the package folder is
            // missing. Either exception lands in the catch below.
            File trackedObjectFile = Files.createFile(pathToTrackedObjectFile).toFile();

            String packageMetaData = new String(bundledModel, StandardCharsets.UTF_8);
            String packageMetaDataPrettyPrint = XMLUtils.prettyPrintXML(packageMetaData);
            FileUtils.writeByteArrayToFile(
                trackedObjectFile,
                packageMetaDataPrettyPrint.getBytes(StandardCharsets.UTF_8)
            );
        } catch (Exception ex) {
            // Only deleting the file can throw from here; the original exception is dropped
            // without being logged.
            Files.deleteIfExists(pathToTrackedObjectFile);
        }
    }

    /**
     * Writes one artifact's files, adds gradle.properties for iflows, and stages the artifact
     * folder. Any exception is logged with the type and name and not rethrown.
     */
    private void addArtifactToGit(
        Git git,
        TrackedObject trackedObjectArtifact,
        CpiObjectModel cpiObjectModel,
        Agent agent
    ) {
        try {
            String artifactName = trackedObjectArtifact.getName();
            if (artifactName.startsWith("Garravan") || trackedObjectArtifact.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            Path artifactDirectoryPath = getArtifactDirectoryPath(trackedObjectArtifact, artifactName, gitRepositoryPath);

            // When the skip flag is off, the bundled model is unpacked into the folder, and a
            // value mapping then gets its model file pretty-printed in place.
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                GitRepositoryOperations.addTrackedObjectToGitRepository(
                    cpiObjectModel.getBundledModel(),
                    agent.getDeserializedAdditionalData().getIgnoreFiles(),
                    artifactName,
                    artifactDirectoryPath
                );

                if (TrackedObjectType.VALUE_MAPPING.equals(trackedObjectArtifact.getObjectType())) {
                    prettyPrintValueMappingContentFile(
                        (ValueMappingModel) cpiObjectModel,
                        artifactDirectoryPath
                    );
                }
            } else {
                // With the skip flag on, only an empty folder is created, so the iflow
                // gradle.properties below still has a directory to go into.
                if (Files.notExists(artifactDirectoryPath)) {
                    Files.createDirectories(artifactDirectoryPath);
                }
            }

            try {
                // Failures here are caught separately, so a missing gradle.properties does not
                // prevent the folder from being staged.
                if (TrackedObjectType.CPI_IFLOW.equals(trackedObjectArtifact.getObjectType())) {
                    addGradleIrtPropertiesFile(artifactDirectoryPath);
                }
            } catch (Exception ex) {
                log.error("Cannot add Garravan files in repository: ", ex);
            }

            Path relativePathToIFlowFolder = gitRepositoryPath.relativize(
                artifactDirectoryPath
            );

            // Stages the whole artifact folder, using forward slashes as explained in
            // addPackageToGit.
            git.add().addFilepattern(relativePathToIFlowFolder.toString().replace("\\", "/")).call();
        } catch (Exception ex) {
            log.error(String.format("Cannot update %s %s in repository: ", trackedObjectArtifact.getObjectType(), trackedObjectArtifact.getName()), ex);
        }
    }

    /**
     * Writes Documentation.xlsx into the artifact folder and stages just that file. Nothing is
     * written while the skip flag is set.
     */
    private void addIFlowDocumentationToGit(
        Git git,
        TrackedObject trackedObjectArtifact,
        byte[] payload,
        Agent agent
    ) {
        try {
            String artifactName = trackedObjectArtifact.getName();
            if (artifactName.startsWith("Garravan") || trackedObjectArtifact.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }

            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            Path artifactDirectoryPath = getArtifactDirectoryPath(trackedObjectArtifact, artifactName, gitRepositoryPath);

            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                Path pathToDocumentationFile = Paths.get(artifactDirectoryPath.toString(), "Documentation.xlsx");
                // Files.write creates or overwrites the file but not its folder. If the artifact
                // folder is missing, the exception is logged below.
                Files.write(pathToDocumentationFile, payload);

                Path relativePathToDocumentationFile = gitRepositoryPath.relativize(
                    pathToDocumentationFile
                );

                git.add().addFilepattern(relativePathToDocumentationFile.toString().replace("\\", "/")).call();
            }
        } catch (Exception ex) {
            log.error(String.format("Cannot update Documentation.xlsx for %s in repository: ", trackedObjectArtifact.getName()), ex);
        }
    }

    /**
     * Returns the work tree path joined with package/TypeFolder/artifact, e.g.
     * repo/PkgA/ScriptCollection/Utils.
     */
    private Path getArtifactDirectoryPath(TrackedObject trackedObjectArtifact, String artifactName, Path gitRepositoryPath) {
        String packageName = trackedObjectArtifact.getSwcName();
        return Paths.get(
            gitRepositoryPath.toString(),
            String.format("%s/%s/%s/", packageName, OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObjectArtifact.getObjectType()), artifactName)
        );
    }

    /**
     * Rewrites a value mapping's model file as pretty-printed UTF-8 XML, using the file name and
     * raw bytes that the model provides.
     */
    private void prettyPrintValueMappingContentFile(
        ValueMappingModel cpiObjectModel,
        Path directoryPath
    ) throws IOException {
        MutablePair<String, byte[]> modelFileNameAndContent = cpiObjectModel.getModelFileNameAndContent();
        String valueMappingMetaData = new String(modelFileNameAndContent.getRight(), StandardCharsets.UTF_8);
        String valueMappingMetaDataPrettyPrint = XMLUtils.prettyPrintXML(valueMappingMetaData);
        Path pathToTrackedObjectFile = Paths.get(
            directoryPath.toString(),
            modelFileNameAndContent.getLeft()
        );

        // WRITE plus TRUNCATE_EXISTING without CREATE needs the file to exist already. The call
        // therefore has to come after the bundled model has been unpacked, and a missing file
        // throws into addArtifactToGit's catch.
        Files.write(pathToTrackedObjectFile, valueMappingMetaDataPrettyPrint.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Set overload: removes every line that exactly equals any include or project line, duplicates
     * included, and keeps all other lines in their order.
     */
    private void deleteLinesFromSettingsIrtFile(
        File settingIrtFile,
        Set<String> includeLines,
        Set<String> projectLines
    ) throws IOException {
        List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
        List<String> updatedLines = ListUtils.select(lines, line -> !includeLines.contains(line) && !projectLines.contains(line));
        // The false argument overwrites the file instead of appending to it. writeLines ends every
        // line with the platform line separator.
        FileUtils.writeLines(settingIrtFile, updatedLines, false);
    }

    /**
     * Single-pair overload: removes every line equal to either string.
     */
    private void deleteLinesFromSettingsIrtFile(
        File settingIrtFile,
        String includeLine,
        String projectLine
    ) throws IOException {
        List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
        // Matching is exact and case-sensitive, so leading or trailing spaces in the file keep a
        // line.
        List<String> updatedLines = ListUtils.select(lines, line -> !line.equals(includeLine) && !line.equals(projectLine));
        FileUtils.writeLines(settingIrtFile, updatedLines, false);
    }

    /**
     * Copies the per-iflow template into the iflow folder as gradle.properties.
     */
    private void addGradleIrtPropertiesFile(Path iFlowDirectoryPath) throws IOException {
        Path gradleIrtPropertiesPath = Paths.get(iFlowDirectoryPath.toString(), "gradle.properties");
        // An existing file is kept, so edits made to it survive later synchronizations. Files.copy
        // would throw without this check, because the target already exists.
        if (!Files.exists(gradleIrtPropertiesPath)) {
            Files.copy(
                gradleIrtTemplateForEachIflowPropertiesResource.getInputStream(),
                gradleIrtPropertiesPath
            );
        }
    }

    // Shorter URIs first so parent folders are handled before their contents; ties ordered alphabetically.
    private Resource[] sortResourcesByPathLength(Resource[] resourceArray) {
        // Arrays.sort sorts the given array in place, and the method returns that same array.
        Arrays.sort(resourceArray, (leftResource, rightResource) -> {
            String leftPath, rightPath;
            try {
                leftPath = leftResource.getURI().toString();
                rightPath = rightResource.getURI().toString();
            } catch (IOException exception) {
                // A Comparator cannot throw the checked IOException, so it is wrapped in
                // ApplicationException, which aborts the sort and the initialization.
                throw new ApplicationException(exception);
            }
            int lengthDifference = Integer.compare(leftPath.length(), rightPath.length());
            if (lengthDifference != 0) {
                return lengthDifference;
            }
            // Example: "common/a" and "common/b" have the same length, so the tie is broken
            // alphabetically and "common/a" comes first.
            return leftPath.compareTo(rightPath);
        });
        return resourceArray;
    }


}
