/*
 * Holds the provenance options as raw strings and parses them into enums only when they are read.
 * resolve combines the detected commit, the image identity, the run's times, the CI job URL and
 * the index file's location into one ConversionProvenance.Run. The start time is fixed when the
 * object is constructed, so the object should be created when the command starts. The end time is
 * read on each resolve call.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.ConversionProvenance
import archi.linked.converter.core.GitProvenance
import archi.linked.converter.core.ImageIdentity

import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

import picocli.CommandLine.Option

/**
 * The provenance options shared by converters: git provenance, the running image and the run's timestamps.
 */
class ProvenanceOptions {

    /** Whether git provenance is recorded. */
    enum class GitMode { AUTO, OFF }

    /** Where the recorded times come from. */
    enum class RunTimestamp { COMMIT, NOW, NONE }

    /** Captured when the options are created and used as the run's start time. */
    private val commandStarted: OffsetDateTime = OffsetDateTime.now()

    @Option(
        names = ["--git-provenance"],
        description = [
            "Record the commit the sources were read at: auto reads GitLab, GitHub Actions and git metadata," +
                " off omits git provenance. Default: off.",
        ],
    )
    /**
     * Stored as a string so that parse can match it case-insensitively and report the accepted
     * values itself. A bad value surfaces only when resolve reads it, as an
     * IllegalArgumentException that CliRunner reports as a user error with exit code 2.
     */
    var gitProvenanceValue: String = GitMode.OFF.name.lowercase()

    @Option(
        names = ["--image-ref"],
        description = [
            "The container image that is running, e.g. registry.example.org/converters@sha256:\u2026 Overrides LA_IMAGE_REF and CI_JOB_IMAGE." +
                " Pin by digest for provenance that identifies the build exactly; a moving tag cannot.",
        ],
    )
    /**
     * When null, ImageIdentity.resolve is left to work the image out from the environment.
     */
    var imageRef: String? = null

    @Option(
        names = ["--run-timestamp"],
        description = [
            "Which clock the run's times come from: commit (byte-stable output for an unchanged commit, with" +
                " --git-provenance auto), now, or none. Default: now.",
        ],
    )
    var runTimestampValue: String = RunTimestamp.NOW.name.lowercase()

    fun getGitProvenance(): GitMode = parse(gitProvenanceValue, GitMode.entries, "--git-provenance")

    fun getRunTimestamp(): RunTimestamp = parse(runTimestampValue, RunTimestamp.entries, "--run-timestamp")

    /**
     * Build this run from its inputs. Reads git only when `--git-provenance auto` was asked for.
     *
     * [indexFile] is the manifest that named [inputFile], when the run used one. When it is a file, the
     * record tells where it sat in the source repository.
     */
    fun resolve(
        inputFile: File,
        entrypoint: String,
        env: Map<String, String> = System.getenv(),
        indexFile: File? = null,
    ): ConversionProvenance.Run {
        // Detect once: the same commit feeds both the source record and the timestamp that follows it.
        val commit: ConversionProvenance.SourceCommit? =
            if (getGitProvenance() == GitMode.AUTO) GitProvenance.detect(inputFile, env) else null
        // COMMIT without --git-provenance auto has no commit to use. For example, commit combined
        // with off falls back to the clock times.
        val (startedAt, endedAt) = when (getRunTimestamp()) {
            RunTimestamp.NONE -> null to null
            // A commit's date stands for both start and end; without one, the clock is used.
            RunTimestamp.COMMIT -> commit?.committedAt?.let { at -> at to at }
                ?: clockTimes()
            RunTimestamp.NOW -> clockTimes()
        }
        // The index location is added only when indexFile exists as a regular file. A missing path
        // or a directory gives null. The commit, which may itself be null, is handed to locate.
        return ConversionProvenance.Run(
            ImageIdentity.resolve(entrypoint, imageRef, env),
            startedAt,
            endedAt,
            commit,
            GitProvenance.jobUrl(env),
            indexFile?.takeIf { it.isFile }?.let { GitProvenance.locate(it, commit) },
        )
    }

    /**
     * Both the start and end times come from the clock. The start is always the construction time,
     * while the end is taken now, so two resolve calls share a start but get different ends.
     */
    private fun clockTimes(): Pair<String, String> {
        val started = commandStarted.iso()
        return started to OffsetDateTime.now().iso()
    }

    /**
     * ISO_OFFSET_DATE_TIME keeps the UTC offset in the text, so times from different zones remain
     * comparable.
     */
    private fun OffsetDateTime.iso(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private companion object {
        // The raw value is trimmed and matched against the enum names ignoring case, so " Auto "
        // gives AUTO. An unmatched value such as on throws "Unknown value 'on' for
        // --git-provenance. Accepted: auto, off."
        fun <E : Enum<E>> parse(raw: String, accepted: List<E>, option: String): E =
            accepted.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException(
                    "Unknown value '$raw' for $option. Accepted: " +
                        accepted.joinToString(", ") { it.name.lowercase() } + ".",
                )
    }
}
