/*
 * Prepares an agent's Git working copy and publishes the changes made in it, through JGit.
 * defineRepoDirectoryPath picks the folder. cloneOrPullRepository brings that folder up to date
 * with the remote and the configured branch, then returns an open Git handle. commitAndPush stages
 * everything, commits when something changed and pushes the current branch to origin. Credentials
 * are built again for each network call from the agent's additional data, and the stored password
 * is decrypted each time. loadResources is not part of the Git flow; it only lists classpath or
 * file resources that match a pattern.
 */
package com.garravan.irt.git;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.AdditionalData;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * Keeps a local working copy of an agent's Git repository (JGit): clone or pull before the
 * program writes into it, commit and push afterwards.
 */
@Slf4j
@Service
public class GitIntegrationService {

    /**
     * The name is used only when the agent has no Git user name; the e-mail is used for every
     * commit.
     */
    private static final String DEFAULT_COMMITTER_NAME = "Garravan Tool";
    private static final String DEFAULT_COMMITTER_EMAIL = "garravan-tool@localhost";

    /**
     * The root folder for agents that have no local path of their own; each agent gets its own
     * subfolder below it.
     */
    private final Path repositoriesDirectory;
    private final PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

    /**
     * When the property is not set, Spring falls back to a folder under the JVM's temporary
     * directory.
     */
    public GitIntegrationService(@Value("${irt.git-integration.repositories-dir:#{systemProperties['java.io.tmpdir']}/irt-git-repositories}") String repositoriesDirectory) {
        this.repositoriesDirectory = Paths.get(repositoriesDirectory);
    }

    /**
     * The agent's own local path if it has one; otherwise a folder per organization and agent.
     */
    public Path defineRepoDirectoryPath(Agent agent) {
        String localPathToRepo = agent.getDeserializedAdditionalData().getLocalPathToRepo();
        // A null, empty or whitespace-only local path counts as absent.
        if (StringUtils.isNotBlank(localPathToRepo)) {
            return Paths.get(localPathToRepo);
        }
        // For example, organization "o1" and agent "a7" give <root>/o1/a7.
        return repositoriesDirectory.resolve(agent.getOrganizationId()).resolve(agent.getId());
    }

    /**
     * The caller owns the returned Git and should close it to release the repository. The method
     * uses the presence of a .git entry to choose between updating an existing working copy and
     * cloning a new one.
     */
    public Git cloneOrPullRepository(Path repoDirectoryPath, AdditionalData additionalData) throws IOException, GitAPIException {
        CredentialsProvider credentialsProvider = createCredentialsProvider(additionalData);
        // A blank branch name becomes null, which means: keep whatever branch is checked out, or
        // whichever branch the clone checked out.
        String branchName = StringUtils.defaultIfBlank(additionalData.getBranchName(), null);
        if (Files.exists(repoDirectoryPath.resolve(Constants.DOT_GIT))) {
            Git git = Git.open(repoDirectoryPath.toFile());
            try {
                // The origin URL is rewritten every time, so a remote URL that changed in the
                // agent's data applies before the fetch; a malformed URL surfaces as IOException.
                git.remoteSetUrl().setRemoteName(Constants.DEFAULT_REMOTE_NAME).setRemoteUri(new URIish(additionalData.getGitRemoteUrl())).call();
            } catch (URISyntaxException ex) {
                throw new IOException("Invalid Git remote URL " + additionalData.getGitRemoteUrl(), ex);
            }
            // The fetch must come first, because checkoutBranch and hasRemoteBranch look only at
            // the remote-tracking refs that it refreshes.
            git.fetch().setCredentialsProvider(credentialsProvider).call();
            if (branchName != null && !branchName.equals(git.getRepository().getBranch())) {
                checkoutBranch(git, branchName);
            }
            // A branch that exists only locally, for example one just created from an empty
            // repository, has no remote-tracking ref, so the pull is skipped.
            if (hasRemoteBranch(git, git.getRepository().getBranch())) {
                PullResult pullResult = git.pull().setCredentialsProvider(credentialsProvider).call();
                // An unsuccessful pull, such as one that ends in merge conflicts, is reported as
                // IOException with the remote and the folder.
                if (!pullResult.isSuccessful()) {
                    throw new IOException(String.format("Couldn't pull repository %s into %s", additionalData.getGitRemoteUrl(), repoDirectoryPath));
                }
            }
            return git;
        }
        // Missing parent folders are created as well, so the clone has a target.
        Files.createDirectories(repoDirectoryPath);
        log.debug("Cloning {} into {}", additionalData.getGitRemoteUrl(), repoDirectoryPath);
        Git git = Git.cloneRepository()
            .setURI(additionalData.getGitRemoteUrl())
            .setDirectory(repoDirectoryPath.toFile())
            .setCredentialsProvider(credentialsProvider)
            .call();
        // The clone checks out the remote's default branch; the configured branch is switched to
        // only when it differs.
        if (branchName != null && !branchName.equals(git.getRepository().getBranch())) {
            checkoutBranch(git, branchName);
        }
        return git;
    }

    public void commitAndPush(Git git, Agent agent, String commitMessage) throws GitAPIException, IOException {
        AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // Adding "." stages new and modified files; the second add, with update set, also stages
        // the deletion of tracked files that are gone.
        git.add().addFilepattern(".").call();
        git.add().setUpdate(true).addFilepattern(".").call();
        // The commit is made only when something is staged or changed. The push below runs in
        // either case and sends whatever the local branch holds beyond the remote.
        if (!git.status().call().isClean()) {
            String committerName = StringUtils.defaultIfBlank(additionalData.getGitUsername(), DEFAULT_COMMITTER_NAME);
            git.commit()
                .setMessage(commitMessage)
                .setAuthor(committerName, DEFAULT_COMMITTER_EMAIL)
                .setCommitter(committerName, DEFAULT_COMMITTER_EMAIL)
                .call();
        }
        // getFullBranch gives a ref such as refs/heads/main, which is pushed to the same name on
        // origin.
        git.push()
            .setRemote(Constants.DEFAULT_REMOTE_NAME)
            .add(git.getRepository().getFullBranch())
            .setCredentialsProvider(createCredentialsProvider(additionalData))
            .call();
    }

    /**
     * The resources under a pattern, folders included. A folder reads as empty, as a folder entry
     * of the packaged program does, also when the classes are a folder on disk.
     */
    public Resource[] loadResources(String locationPattern) throws IOException {
        // Entries inside a packaged archive are not files, so they are kept as returned; only
        // folders on disk are replaced.
        Resource[] resources = resourcePatternResolver.getResources(locationPattern);
        for (int i = 0; i < resources.length; i++) {
            if (resources[i].isFile() && resources[i].getFile().isDirectory()) {
                // The replacement keeps the folder's file and path, so getFile, exists and
                // getFilename behave as before; only its content stream is emptied.
                resources[i] = new FileSystemResource(resources[i].getFile()) {
                    @Override
                    public InputStream getInputStream() {
                        return InputStream.nullInputStream();
                    }
                };
            }
        }
        return resources;
    }

    /**
     * Four cases: a local branch is simply checked out; a remote-only branch is created locally
     * from origin/<name>; a branch found in neither place is created from the current HEAD; and in
     * a repository with no commit yet, HEAD is only pointed at the new name.
     */
    private void checkoutBranch(Git git, String branchName) throws GitAPIException, IOException {
        boolean localBranchExists = git.getRepository().findRef(Constants.R_HEADS + branchName) != null;
        boolean remoteBranchExists = hasRemoteBranch(git, branchName);
        // An empty repository has no commit to branch from; its first commit starts the branch.
        if (!localBranchExists && !remoteBranchExists && git.getRepository().resolve(Constants.HEAD) == null) {
            // Only HEAD is relinked; the branch ref itself comes into being with the first commit.
            git.getRepository().updateRef(Constants.HEAD).link(Constants.R_HEADS + branchName);
            return;
        }
        git.checkout()
            .setName(branchName)
            .setCreateBranch(!localBranchExists)
            .setStartPoint(!localBranchExists && remoteBranchExists ? Constants.DEFAULT_REMOTE_NAME + "/" + branchName : null)
            .call();
    }

    /**
     * Looks only at refs/remotes/origin/<name> as of the last fetch; for "main" that is
     * refs/remotes/origin/main.
     */
    private static boolean hasRemoteBranch(Git git, String branchName) throws IOException {
        Ref remoteRef = git.getRepository().findRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchName);
        return remoteRef != null;
    }

    /**
     * The stored Git password is encrypted; without user name the repository is read anonymously.
     */
    private static CredentialsProvider createCredentialsProvider(AdditionalData additionalData) {
        if (StringUtils.isBlank(additionalData.getGitUsername())) {
            return CredentialsProvider.getDefault();
        }
        // Only a non-blank password is decrypted; a blank one gives a user name with an empty
        // password.
        String password = StringUtils.isNotBlank(additionalData.getGitPassword())
            ? GarravanCipher.create().decrypt(additionalData.getGitPassword())
            : "";
        return new UsernamePasswordCredentialsProvider(additionalData.getGitUsername(), password);
    }
}
