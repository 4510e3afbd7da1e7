/*
 * Loads a YAML source map that records, for each imported file, the repository, ref, commit and
 * path it came from, and answers lookups for input files. load validates the format version, the
 * presence of the catalogs list, the required fields and the uniqueness of file paths before
 * building the map. Entry paths are keyed through normalise, and entryFor passes each queried file
 * through key and normalise the same way, so the two sides meet on one form. Each Entry can then
 * turn itself into a provenance record.
 */
package archi.linked.converter.core

import java.io.File
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * A source map: for each imported file, the repository, ref, commit and path it came from.
 *
 * Entries are looked up by the file's path relative to the directory the map sits in, or by the
 * file's name when it lies outside that directory.
 */
data class SourceMap(
    private val byPath: Map<String, Entry>,
    /** Imported-file paths are recorded relative to the directory the map sits in. */
    private val root: File,
) {
    /** Where one imported file came from. */
    data class Entry(
        val file: String,
        val repo: String,
        val ref: String,
        val commit: String,
        val path: String,
        val blobUrl: String? = null,
        val contentSha256: String? = null,
        val committedAt: String? = null,
        val authorName: String? = null,
        val authorEmail: String? = null,
    ) {
        /** The provenance record this entry contributes for [fileName]. */
        fun sourceRef(fileName: String): ConversionProvenance.SourceRef =
            ConversionProvenance.SourceRef(
                fileName,
                path,
                blobUrl,
                ConversionProvenance.SourceCommit(
                    commit,
                    committedAt,
                    authorName,
                    authorEmail,
                    // Constructed from the repository URL and the commit.
                    commitUrl(),
                    null,
                    repo.trimEnd('/'),
                ),
                repo.trimEnd('/'),
                contentSha256,
            )

        /**
         * The commit's page in the repository it was read from, using the `/-/commit/` URL pattern.
         * Only when that repository is named by an HTTP URL; null otherwise.
         */
        private fun commitUrl(): String? =
            repo.trimEnd('/').takeIf { it.startsWith("http") }
                ?.let { "$it/-/commit/$commit" }
    }

    /** The entry for [inputFile], or null when the map does not describe it. */
    fun entryFor(inputFile: File): Entry? = byPath[key(inputFile)]

    /**
     * Counts distinct normalised file paths, since load refuses duplicates.
     */
    val isEmpty: Boolean get() = byPath.isEmpty()
    val size: Int get() = byPath.size

    /**
     * With root /work, the file /work/a/b.yaml keys as "a/b.yaml", while /tmp/x.yaml lies outside
     * root and keys as just "x.yaml".
     */
    private fun key(inputFile: File): String {
        // Both sides are made absolute and normalised so that "..", "." and relative
        // working-directory paths do not defeat the startsWith test.
        val base = root.absoluteFile.normalize().toPath()
        val file = inputFile.absoluteFile.normalize().toPath()
        // The path segments are joined with "/" rather than the platform separator, so keys match
        // entries written with forward slashes.
        val rel = if (file.startsWith(base)) base.relativize(file).joinToString("/") { it.toString() }
        else inputFile.name
        // The entry keys went through the same normalise in load, so this lookup matches them.
        return normalise(rel)
    }

    /**
     * Holds loading and normalise, which key also uses.
     */
    companion object {
        /** A map describing no files. */
        fun empty(): SourceMap = SourceMap(emptyMap(), File("."))

        /** Reads the map in [file]; a null file or an empty document gives an empty map. */
        fun load(file: File?): SourceMap {
            // No map file means no provenance, not an error.
            if (file == null) return empty()
            require(file.exists()) { "Source map not found: ${file.absolutePath}" }
            // SafeConstructor makes the document load as plain maps, lists and scalars; an empty
            // document loads as null and yields an empty map.
            val root = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(file.readText()) as Map<String, Any?>?
                ?: return empty()

            // toString then trim lets both the number 1 and the string "1" match; a map without
            // the key is accepted.
            val version = root[FORMAT_KEY]?.toString()?.trim()
            require(version == null || version == FORMAT_VERSION) {
                "Source map ${file.absolutePath} declares $FORMAT_KEY '$version', " +
                    "and this release reads '$FORMAT_VERSION'. Re-run the pull with a matching " +
                    "version rather than converting a file whose meaning may have changed."
            }
            // A catalogs value that is not a list fails the same check as a missing one.
            val catalogs = root["catalogs"] as? List<*>
            // A missing list is refused; an empty map has to say 'catalogs: []'.
            require(catalogs != null) {
                "Source map ${file.absolutePath} has no 'catalogs:' list. " +
                    "An empty map is written as 'catalogs: []'."
            }
            // Entry paths are relative to the map's own directory; parentFile is null only at a
            // filesystem root.
            val base = file.absoluteFile.parentFile ?: File(".")
            // Each entry is validated as it is read, so the first malformed entry stops the load.
            val entries = catalogs.map { (it as Map<String, Any?>).readEntry(file) }

            // One file has one origin, so a file described twice is refused rather than
            // letting one entry silently win.
            val duplicates = entries.groupBy { normalise(it.file) }.filterValues { it.size > 1 }
            // Duplicates are compared after normalise, so "./a.yaml" and "a.yaml" count as the
            // same file.
            require(duplicates.isEmpty()) {
                "Source map ${file.absolutePath} describes the same file more than once: " +
                    "${duplicates.keys.joinToString(", ")}. One file has one origin, so a repeat " +
                    "is a pull that wrote two entries for it."
            }

            // Keys are stored normalised so key() lookups hit them.
            return SourceMap(entries.associateBy { normalise(it.file) }, base)
        }

        /**
         * Required fields are read in this order, so the error names the first one missing.
         */
        private fun Map<String, Any?>.readEntry(source: File): Entry = Entry(
            file = requiredField(this, source, "file"),
            repo = requiredField(this, source, "repo"),
            ref = requiredField(this, source, "ref"),
            commit = requiredField(this, source, "commit"),
            path = requiredField(this, source, "path"),
            blobUrl = optionalField(this, "blobUrl"),
            contentSha256 = optionalField(this, "contentSha256"),
            committedAt = optionalField(this, "committedAt"),
            authorName = optionalField(this, "authorName"),
            authorEmail = optionalField(this, "authorEmail"),
        )

        /**
         * A value that is empty or only whitespace counts as missing; the message adds the entry's
         * file when it has one.
         */
        private fun requiredField(entry: Map<String, Any?>, source: File, field: String): String =
            entry[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException(
                    "An entry in ${source.absolutePath} has no '$field:'" +
                        (entry["file"]?.let { " (file: $it)" } ?: "") +
                        ". Every entry needs file, repo, ref, commit and path — an entry that " +
                        "cannot say where a file came from is worse than no entry, because the " +
                        "converter would fall back to its own repository."
                )

        /**
         * Blank values become null, so an empty optional field is treated like an absent one.
         */
        private fun optionalField(entry: Map<String, Any?>, field: String): String? =
            entry[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

        /** The diagrams index's normal form, so both files key paths alike. */
        private fun normalise(path: String): String = DiagramsIndex.normalizePath(path)

        /**
         * Compared with the trimmed version string read in load.
         */
        const val FORMAT_VERSION = "1"

        /** The key under which a map declares its format version. */
        const val FORMAT_KEY = "backstageCatalogSources"
    }
}
