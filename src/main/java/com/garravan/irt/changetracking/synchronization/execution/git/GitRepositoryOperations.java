/*
 * Static file and Git helpers used while filling a local work tree with tracked objects.
 * Repository files are written relative to a given directory, and most helpers stage what they
 * write with git add without ever committing. They copy classpath resources into the repository,
 * create the IRT Gradle and ignore templates plus an empty properties file that
 * addConnectionProperties then fills, and replace an object's directory contents with its unpacked
 * zip model. They also append include and project lines to settings-irt.gradle, leaving out any
 * line already present. addObjectToGitSynchronized runs a callback under a lock on one entry of
 * the synchronization result map.
 */
package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.map.IMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.core.io.Resource;
import org.zeroturnaround.zip.ZipUtil;

@Slf4j
public class GitRepositoryOperations {

    /**
     * The target is deleted first because Files.copy from a stream fails when the target already
     * exists. The file is staged under newFileName, and JGit resolves that name against the work
     * tree root.
     */
    public static void copyFileToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFileName) throws IOException, GitAPIException {
        Path newFilePath = Paths.get(directoryPath.toString(), newFileName);
        log.debug("newFilePath={}", newFilePath);
        Files.deleteIfExists(newFilePath);
        Files.copy(resourceToCopy.getInputStream(), newFilePath);
        git.add().addFilepattern(newFileName).call();
    }

    /**
     * A resource is copied as a file only when its URL path has no trailing separator and no other
     * resource lies beneath it. Otherwise only an empty directory is created, and nothing is
     * staged, because Git does not track empty directories.
     */
    public static void copyFolderToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFolderName, Resource[] allResources) throws IOException, GitAPIException {
        String fullFilePath = resourceToCopy.getURL().getFile();
        log.debug("copyFolderToGitRepository: directoryPath={}, newFolderName={}", directoryPath.toString(), newFolderName);
        if (!fullFilePath.endsWith("/") && !fullFilePath.endsWith("\\") && !isDirectory(resourceToCopy, allResources)) {
            copyFileToGitRepository(directoryPath, git, resourceToCopy, newFolderName);
        } else {
            Path newFolderPath = Paths.get(directoryPath.toString(), newFolderName);
            log.debug("newFolderPath={}", newFolderPath);
            Files.createDirectories(newFolderPath);
        }
    }

    /**
     * The IRT file names here match the sources that GitRepositoryManagementService copies over
     * build.gradle, settings.gradle and .gitignore.
     */
    public static Path initializeGitFiles(
            Path directoryPath,
            Git git,
            String gradleIrtPropertiesFileName,
            Resource buildIrtTemplateGradleResource,
            Resource settingsIrtTemplateGradleResource,
            Resource gitignoreIrtTemplateResource
    ) throws IOException, GitAPIException {
        String settingsIrtGradleFileName = "settings-irt.gradle";

        Path settingIrtGradleFilePath = Paths.get(directoryPath.toString(), settingsIrtGradleFileName);
        // An empty settings file is created and staged only if it is absent; the template copy
        // below then replaces its contents either way.
        if (!Files.exists(settingIrtGradleFilePath)) {
            Files.createFile(settingIrtGradleFilePath);
            git.add().addFilepattern(settingsIrtGradleFileName).call();
        }

        copyFileToGitRepository(directoryPath, git, buildIrtTemplateGradleResource, "build-irt.gradle");
        copyFileToGitRepository(directoryPath, git, gitignoreIrtTemplateResource, ".gitignore-irt");
        copyFileToGitRepository(directoryPath, git, settingsIrtTemplateGradleResource, "settings-irt.gradle");

        // The properties file is recreated empty on every call and is not staged; the returned
        // path is meant for addConnectionProperties, whose appends need the file to exist.
        java.nio.file.Path gradleIrtPropertiesFilePath = Paths.get(directoryPath.toString(), gradleIrtPropertiesFileName);
        Files.deleteIfExists(gradleIrtPropertiesFilePath);
        Files.createFile(gradleIrtPropertiesFilePath);
        return gradleIrtPropertiesFilePath;
    }

    public static void addObjectToGitSynchronized(
            HazelcastUtils.CallbackWithTheMapArgument<CttSynchronizationResult> callbackToProcess,
            IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
            String synchronizationId
    ) {
        // Waits up to 5 minutes for the lock on the synchronizationId entry. The two messages
        // describe a timeout and an interruption; how those cases are reported is up to
        // HazelcastUtils.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                cttSynchronizationResultMap,
                synchronizationId,
                callbackToProcess,
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for cttSynchronizationResultMap key %s while doing addObjectToGitSynchronized. Time elapsed.", synchronizationId),
                String.format("Interrupted exception occurred while while doing addObjectToGitSynchronized. synchronizationId: %s.", synchronizationId)
        );
    }

    public static void addTrackedObjectToGitRepository(byte[] bundledModel, Set<String> ignoreFiles, String trackedObjectName, Path trackedObjectDirectoryPath) throws IOException {
        // The temporary zip is created before the try block, so the finally block deletes it even
        // when clearing the directory or unpacking fails.
        Path pathToTrackedObjectZipArchive = Files.createTempFile(trackedObjectName, ".zip");
        File trackedObjectZipArchiveFile = pathToTrackedObjectZipArchive.toFile();
        try {
            // Passing true clears the whole directory tree except the ignored paths, so files
            // dropped from the new model do not linger after unpacking.
            GitRepositoryOperations.deleteOldTrackedObjectFiles(ignoreFiles, trackedObjectDirectoryPath, true);
            FileUtils.writeByteArrayToFile(trackedObjectZipArchiveFile, bundledModel);
            ZipUtil.unpack(trackedObjectZipArchiveFile, trackedObjectDirectoryPath.toFile());
        } finally {
            Files.deleteIfExists(pathToTrackedObjectZipArchive);
        }
    }

    public static void addConnectionProperties(Path gradleIrtPropertiesFilePath, HttpClientsFactory httpClientsFactory) throws IOException {
        // Only String keys starting with "http." or "https." are used. For example,
        // http.proxyHost=h and https.proxyPort=8080 yield "org.gradle.jvmargs= -Dhttp.proxyHost=h
        // -Dhttps.proxyPort=8080".
        StringBuilder jvmArgsBuilder = new StringBuilder("org.gradle.jvmargs=");
        Properties properties = System.getProperties();
        for (Object propertyKey : properties.keySet()) {
            if (propertyKey instanceof String propertyKeyString) {
                if (propertyKeyString.startsWith("http.") || propertyKeyString.startsWith("https.")) {
                    jvmArgsBuilder.append(" -D").append(propertyKeyString).append("=").append(properties.getProperty(propertyKeyString));
                }
            }
        }

        jvmArgsBuilder.append("\n");

        // APPEND without CREATE requires the file to exist already, and getBytes() uses the
        // platform default charset.
        Files.write(gradleIrtPropertiesFilePath, jvmArgsBuilder.toString().getBytes(), StandardOpenOption.APPEND);

        // Each connection setting is appended as its own key=value line in properties format, in a
        // fixed order after the jvmargs line.
        Files.write(
                gradleIrtPropertiesFilePath,
                String.format("connectionSettings.useProxyForConnections=%s\n", httpClientsFactory.isUseProxyForConnections()).getBytes(),
                StandardOpenOption.APPEND
        );

        Files.write(
                gradleIrtPropertiesFilePath,
                String.format("connectionSettings.connectionRequestTimeout=%s\n", httpClientsFactory.getConnectionRequestTimeout()).getBytes(),
                StandardOpenOption.APPEND
        );

        Files.write(
                gradleIrtPropertiesFilePath,
                String.format("connectionSettings.connectTimeout=%s\n", httpClientsFactory.getConnectTimeout()).getBytes(),
                StandardOpenOption.APPEND
        );

        Files.write(
                gradleIrtPropertiesFilePath,
                String.format("connectionSettings.socketTimeout=%s\n", httpClientsFactory.getSocketTimeout()).getBytes(),
                StandardOpenOption.APPEND
        );

        Files.write(
                gradleIrtPropertiesFilePath,
                String.format("connectionSettings.sapAirKey=%s\n", httpClientsFactory.getSapAirKey()).getBytes(),
                StandardOpenOption.APPEND
        );
    }

    /**
     * A path is kept when its string contains any ignored name resolved under the directory.
     * Ignoring "a" therefore keeps "dir/a" and everything below it, and also a sibling such as
     * "dir/ab".
     */
    public static void deleteOldTrackedObjectFiles(Set<String> ignoreFiles, Path trackedObjectDirectoryPath, boolean deleteTrackedObjectDirectoryPath) throws IOException {
        List<Path> pathsToInclude = new ArrayList<>();
        for (String fileNameToExclude : ignoreFiles) {
            pathsToInclude.add(Paths.get(trackedObjectDirectoryPath.toString(), fileNameToExclude));
        }

        if (!Files.exists(trackedObjectDirectoryPath)) {
            Files.createDirectories(trackedObjectDirectoryPath);
        }

        // A directory that goes with its object is walked whole, so files dropped from nested
        // folders go too; otherwise depth 1 limits the walk to the directory and its direct
        // children, which keeps the folders of other objects below it. Reverse order puts
        // children before their parent.
        List<Path> sourceFolderPaths;
        try (Stream<Path> walkStream = Files.walk(trackedObjectDirectoryPath, deleteTrackedObjectDirectoryPath ? Integer.MAX_VALUE : 1)) {
            sourceFolderPaths = walkStream
                    .sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList());
        }

        for (Path path : sourceFolderPaths) {
            // The directory itself is removable only when deleteTrackedObjectDirectoryPath is
            // true; its children are always candidates.
            boolean needToDelete = deleteTrackedObjectDirectoryPath || !trackedObjectDirectoryPath.equals(path);
            for (Path pathToInclude : pathsToInclude) {
                if (path.toString().contains(pathToInclude.toString())) {
                    needToDelete = false;
                    break;
                }
            }
            if (needToDelete) {
                // Because children come before their parent, a directory emptied earlier in this
                // loop is itself removed, while one still holding kept files stays.
                if (Files.isDirectory(path)) {
                    // directories are removed only when they are empty
                    if (path.toFile().list() != null && path.toFile().list().length == 0) {
                        Files.deleteIfExists(path);
                    }
                } else {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * The two lists are paired by position. For example, with includes [A, B], projects [PA, PB]
     * and a file that already contains A, the text appended is "PA\n\nB\nPB\n\n". Entries beyond
     * the shorter list are never written.
     */
    public static void updateSettingIrtGradleFile(Path gitRepositoryPath, List<String> includeLines, List<String> projectLines) throws IOException {
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }

        List<String> includeLineNew = new ArrayList<>(includeLines);
        List<String> projectLineNew = new ArrayList<>(projectLines);

        // lines already present in the file are replaced with null
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // indexOf marks only the first matching entry, so a line repeated in a list is
                // marked once per matching file line.
                int index = includeLineNew.indexOf(currentLine);
                if (index > -1) {
                    includeLineNew.set(index, null);
                }
                index = projectLineNew.indexOf(currentLine);
                if (index > -1) {
                    projectLineNew.set(index, null);
                }
            }
        }

        String newLines = IntStream
                .range(0, Math.min(includeLineNew.size(), projectLineNew.size()))
                .mapToObj(index -> {
                    // When both lines of a pair already exist, nothing is appended for that pair.
                    if (includeLineNew.get(index) == null && projectLineNew.get(index) == null) {
                        return "";
                    } else if (includeLineNew.get(index) == null) {
                        return String.format("%s\n\n", projectLineNew.get(index));
                    } else if (projectLineNew.get(index) == null) {
                        return String.format("%s\n\n", includeLineNew.get(index));
                    } else {
                        return String.format("%s\n%s\n\n", includeLineNew.get(index), projectLineNew.get(index));
                    }
                })
                .collect(Collectors.joining());

        Files.write(path, newLines.getBytes(), StandardOpenOption.APPEND);
    }

    /**
     * Handles a single include/project pair; each missing line is appended on its own, the project
     * line followed by a blank line.
     */
    public static void updateSettingIrtGradleFile(Path gitRepositoryPath, String includeLine, String projectLine) throws IOException {
        boolean includeLineFound = false;
        boolean projectLineFound = false;
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }

        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Because of the else-if, a file line equal to includeLine can never mark
                // projectLine as found, even if the two arguments are equal.
                if (currentLine.equals(includeLine)) {
                    includeLineFound = true;
                } else if (currentLine.equals(projectLine)) {
                    projectLineFound = true;
                }
            }
        }

        if (!includeLineFound) {
            includeLine = String.format("%s\n", includeLine);
            Files.write(path, includeLine.getBytes(), StandardOpenOption.APPEND);
        }
        if (!projectLineFound) {
            projectLine = String.format("%s\n\n", projectLine);
            Files.write(path, projectLine.getBytes(), StandardOpenOption.APPEND);
        }
    }

    /**
     * A resource counts as a directory when some other resource's URI starts with its URI plus a
     * trailing slash. For example, ".../gradle/wrapper.jar" makes ".../gradle" a directory. Any
     * failure while reading URIs is wrapped in ApplicationException.
     */
    private static boolean isDirectory(Resource currentResource, Resource[] allResources) {
        try {
            String currentResourceUri = currentResource.getURI().toString();
            if (!currentResourceUri.endsWith("/")) {
                currentResourceUri += "/";
            }
            log.debug("Checking directory status for resource: {}", currentResourceUri);
            for (Resource otherResource : allResources) {
                String otherResourceUri = otherResource.getURI().toString();
                if (!otherResourceUri.equals(currentResource.getURI().toString()) && otherResourceUri.startsWith(currentResourceUri)) {
                    log.debug("otherResourceUri={}, currentResourceUri={}", otherResourceUri, currentResourceUri);
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            throw new ApplicationException(exception);
        }
    }
}
