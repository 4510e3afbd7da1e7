/*
 * Works out where a conversion came from. `detect` builds a SourceCommit from CI variables,
 * falling back to git commands. `locate` uses that commit's repoRoot, blobBaseUrl and projectUrl
 * to turn a source file into a repository-relative path and a blob link. `jobUrl` points at the CI
 * run that converted. Every git call goes through an injectable runGit function, which defaults to
 * the private git helper and returns null on any failure, so callers can supply canned output
 * instead.
 */
package archi.linked.converter.core

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Detects the conversion-provenance fields a CI run wants on the interchange index, from
 * git and from the CI variables of GitLab CI and GitHub Actions. The author name and mailbox
 * come from `CI_COMMIT_AUTHOR` when GitLab sets it, otherwise from `git log -1`.
 *
 * Everything is best-effort. Outside a git checkout, or without the binary, detection
 * returns what it can.
 */
object GitProvenance {

    /**
     * The commit the conversion is built from. GitLab reports it through `CI_COMMIT_SHA`,
     * local checkouts through `git rev-parse HEAD`, and GitHub Actions through `GITHUB_SHA`.
     * Commit and blob URLs are only filled in when the project URL is known.
     */
    fun detect(
        inputFile: File,
        env: Map<String, String> = System.getenv(),
        runGit: (File, Array<String>) -> String? = { dir, args -> git(dir, *args) },
    ): ConversionProvenance.SourceCommit? {
        // Git runs in the input file's directory, so a file inside a checkout resolves against
        // that checkout; parentFile is null only for a filesystem root, which then serves as its
        // own directory.
        val workingDir = inputFile.absoluteFile.parentFile ?: inputFile.absoluteFile

        val ciSha = env["CI_COMMIT_SHA"]?.takeIf { it.isNotBlank() }
        // git rev-parse runs only when GitLab supplied no SHA, so a GitLab job never shells out
        // for the commit.
        val gitSha = if (ciSha == null) runGit(workingDir, arrayOf("rev-parse", "HEAD")) else null
        val githubProject = githubProject(env)
        // GITHUB_SHA counts only when githubProject confirms an Actions run with server and
        // repository set; otherwise the variable is ignored.
        val githubSha = env["GITHUB_SHA"]?.takeIf { githubProject != null && it.isNotBlank() }
        // Priority is GitLab, then local git, then GitHub, and with none of them there is no
        // commit at all. Inside an Actions checkout git usually reports the same SHA as
        // GITHUB_SHA, so githubRun below still holds; if the two differ, the run is treated as a
        // plain checkout.
        val sha = ciSha ?: gitSha ?: githubSha ?: return null
        // The commit came from GitHub Actions rather than GitLab or a local checkout.
        val githubRun = ciSha == null && githubSha == sha

        // On an Actions run the project URL is the server URL joined to owner/repo; otherwise it
        // is CI_PROJECT_URL with trailing slashes removed, or null.
        val projectUrl = if (githubRun) {
            githubProject
        } else {
            env["CI_PROJECT_URL"]?.takeIf { it.isNotBlank() }?.trimEnd('/')
        }
        // A project URL outside Actions still gets the GitHub layout when its host is github.com;
        // any other host gets the GitLab `/-/` segment.
        val webUrl = projectUrl?.let { webPrefix(it, githubRun || isGitHub(it)) }
        // The name falls back to git log only when this variable is absent, while the mailbox also
        // falls back when the variable holds no address containing @.
        val rawAuthor = env["CI_COMMIT_AUTHOR"]?.takeIf { it.isNotBlank() }

        // Example: project URL P and SHA abc give commitUrl P/-/commit/abc and blobBaseUrl
        // P/-/blob/abc/. repoRoot prefers CI_PROJECT_DIR outside Actions, then git's top level,
        // then GITHUB_WORKSPACE only on an Actions run.
        return ConversionProvenance.SourceCommit(
            sha = sha,
            committedAt = env["CI_COMMIT_TIMESTAMP"]?.takeIf { it.isNotBlank() }
                ?: runGit(workingDir, arrayOf("log", "-1", "--format=%cI")),
            authorName = authorName(rawAuthor ?: runGit(workingDir, arrayOf("log", "-1", "--format=%an"))),
            authorEmail = authorEmail(rawAuthor)
                ?: runGit(workingDir, arrayOf("log", "-1", "--format=%ae"))?.trim()?.takeIf { it.isNotEmpty() },
            commitUrl = webUrl?.let { "${it}commit/$sha" },
            repoRoot = env["CI_PROJECT_DIR"]?.takeIf { !githubRun && it.isNotBlank() }
                ?: runGit(workingDir, arrayOf("rev-parse", "--show-toplevel"))
                ?: env["GITHUB_WORKSPACE"]?.takeIf { githubRun && it.isNotBlank() },
            projectUrl = projectUrl,
            blobBaseUrl = webUrl?.let { "${it}blob/$sha/" },
        )
    }

    /**
     * The source file's place in the repository, and the `blob` URL it permalinks to --
     * but only when git tracks the file.
     */
    fun locate(
        file: File,
        commit: ConversionProvenance.SourceCommit?,
        runGit: (File, Array<String>) -> String? = { dir, args -> git(dir, *args) },
    ): ConversionProvenance.SourceRef {
        val name = file.name
        val repoRoot = commit?.repoRoot
        // Without a commit or a known root there is nothing to resolve against, so only the bare
        // file name is reported.
        if (commit == null || repoRoot == null) {
            return ConversionProvenance.SourceRef(fileName = name)
        }

        val root = File(repoRoot)
        val relative = repoRelativePath(file, root)
            ?: return ConversionProvenance.SourceRef(fileName = name) // outside the checkout

        // The blob base the UI links against: the explicit one, or derived from the
        // project URL.
        val blobBase = commit.blobBaseUrl
            ?: commit.projectUrl?.let { "${webPrefix(it, isGitHub(it))}blob/${commit.sha}/" }
        // A link is produced only when a base URL exists and git ls-files confirms the file is
        // tracked; an untracked file keeps its relative path but gets no link.
        val blobUrl = blobBase
            ?.takeIf { isTracked(root, relative, runGit) }
            ?.let { base ->
                // Each segment is encoded, not the whole path: `/` must survive, or a
                // file in a subdirectory loses its slashes.
                val path = relative.split('/').joinToString("/") { segment ->
                    URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20")
                }
                // The base ends in `/`, so this yields …/blob/abc/docs/my%20model.archimate;
                // URLEncoder writes spaces as `+`, hence the replacement above.
                base + path
            }

        // The reference carries the relative path and links, not the local checkout location.
        return ConversionProvenance.SourceRef(
            fileName = name,
            repoRelativePath = relative,
            blobUrl = blobUrl,
            repoUrl = commit.projectUrl,
        )
    }

    /** The CI job or GitHub Actions run that converted. */
    fun jobUrl(env: Map<String, String> = System.getenv()): String? {
        // A GitLab job URL wins; otherwise the link is the project URL plus /actions/runs/ plus
        // the run id, and it is null when either part is missing.
        env["CI_JOB_URL"]?.takeIf { it.isNotBlank() }?.let { return it }
        val project = githubProject(env) ?: return null
        val runId = env["GITHUB_RUN_ID"]?.takeIf { it.isNotBlank() } ?: return null
        return "$project/actions/runs/$runId"
    }

    // --- internals ----------------------------------------------------------------

    /** `…/project/-/` on GitLab, `…/project/` on GitHub. */
    private fun webPrefix(projectUrl: String, github: Boolean): String =
        projectUrl.trimEnd('/') + if (github) "/" else "/-/"

    /**
     * Builds the same commit link as detect, but the layout is chosen only from the host, so any
     * host other than github.com gets the `/-/` form.
     */
    internal fun commitUrl(projectUrl: String, sha: String): String =
        webPrefix(projectUrl, isGitHub(projectUrl)) + "commit/" + sha

    /** Whether the project URL's host is github.com; false when the URL does not parse. */
    private fun isGitHub(projectUrl: String): Boolean =
        runCatching { URI(projectUrl).host.equals("github.com", ignoreCase = true) }
            .getOrDefault(false)

    /** The repository URL of a GitHub Actions run, or null outside one. */
    private fun githubProject(env: Map<String, String>): String? {
        // Only the exact value "true" marks a run, and all three variables must be non-blank or
        // the result is null.
        if (env["GITHUB_ACTIONS"] != "true") return null
        val server = env["GITHUB_SERVER_URL"]?.takeIf { it.isNotBlank() } ?: return null
        val repository = env["GITHUB_REPOSITORY"]?.takeIf { it.isNotBlank() } ?: return null
        return server.trimEnd('/') + "/" + repository
    }

    private fun authorName(ciAuthor: String?): String? =
        ciAuthor?.substringBefore('<')?.trim()?.takeIf { it.isNotEmpty() }

    /** `CI_COMMIT_AUTHOR` is `Name <email>`. */
    private fun authorEmail(ciAuthor: String?): String? {
        // With no `<`, substringAfter returns the empty default, which then fails the @ check
        // below.
        val mailbox = ciAuthor?.substringAfter('<', "")?.substringBefore('>')?.trim() ?: return null
        // A bare name after `<>`, or any string without an address, is not a mailbox.
        return mailbox.takeIf { it.contains('@') }
    }

    /** Whether git tracks [relative] (relative to [root]). */
    private fun isTracked(root: File, relative: String, runGit: (File, Array<String>) -> String?): Boolean =
        runGit(root, arrayOf("ls-files", "--error-unmatch", "--", relative)) != null

    /** Runs a git subcommand; null if git is absent, fails, or produces no output. */
    private fun git(workingDir: File, vararg args: String): String? = try {
        // stderr stays on its own pipe and is never read, so only stdout and the exit code decide
        // the result.
        val process = ProcessBuilder(listOf("git") + args.toList())
            .directory(workingDir)
            .redirectErrorStream(false)
            .start()
        // Reading stdout to the end before waitFor keeps git from stalling on a full pipe; the
        // read ends when git closes its output.
        val output = process.inputStream.bufferedReader().readText().trim()
        // A timed-out wait must be followed by destroyForcibly(); otherwise the git
        // child and its piped streams leak.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else if (process.exitValue() == 0 && output.isNotEmpty()) output else null
    } catch (e: Exception) {
        // Any exception, such as start failing because git is not installed, becomes null, the
        // same signal as a failed command.
        null
    }

    /**
     * [file] expressed relative to [root], or null when it is not underneath it.
     *
     * Compares real paths when both resolve, so a path reached through a symlink still
     * matches the directory it points at.
     */
    private fun repoRelativePath(file: File, root: File): String? {
        val (filePath, rootPath) = canonicalisePair(file, root)
        // Path.startsWith compares whole name elements, so a root /repo does not claim
        // /repo2/file.
        return if (filePath.startsWith(rootPath)) {
            // Example: root /r and file /r/docs/a.archimate give docs/a.archimate, joined with `/`
            // whatever the platform separator.
            rootPath.relativize(filePath).joinToString("/") { it.toString() }
        } else {
            null
        }
    }

    /**
     * Canonicalises both paths or neither; mixing a resolved path with a lexical one
     * would change what `startsWith` compares.
     */
    private fun canonicalisePair(file: File, root: File): Pair<Path, Path> {
        // Real paths require both files to exist; if either fails, both fall back to absolute
        // normalised paths.
        val resolved = realPath(file)?.let { f -> realPath(root)?.let { r -> f to r } }
        if (resolved != null) {
            return resolved
        }
        return file.absoluteFile.normalize().toPath() to root.absoluteFile.normalize().toPath()
    }

    /**
     * toRealPath resolves symlinks and throws IOException for a missing file, which becomes null
     * here.
     */
    private fun realPath(file: File): Path? = try {
        file.absoluteFile.toPath().toRealPath()
    } catch (e: IOException) {
        null
    }
}
