/*
 * Decides which diagram files are published and finds the ModelMetadata declared for each. A file
 * is matched first by its root-relative path, normalised like the declared paths, then by bare
 * filename, kept only for names occurring once. Without an index, every file is included but none
 * has metadata.
 */
package archi.linked.converter.core

import java.io.File

/**
 * What a corpus declares: the diagrams that should be published, keyed by where
 * they are declared.
 *
 * Match by the path as declared first; a bare filename is only used when it is
 * unique among the declared diagrams, since filenames need not be unique across a tree.
 */
class DiagramSelection private constructor(
    private val byPath: Map<String, ModelMetadata>,
    private val byUniqueName: Map<String, ModelMetadata>,
    private val root: File?,
    val isIndexed: Boolean,
    /** Diagrams that are declared but deliberately not built. */
    val withheld: List<ModelMetadata> = emptyList(),
) {
    /**
     * With entries 'a/x.puml' and 'b/x.puml', 'x.puml' is left out of the name lookup; entries
     * sharing one normalised path keep only the last.
     */
    constructor(entries: List<ModelMetadata>, withheld: List<ModelMetadata>, root: File?) : this(
        entries.associateBy { DiagramsIndex.normalizePath(it.fileName) },
        entries.groupBy { File(it.fileName).name }.filterValues { it.size == 1 }
            .mapValues { it.value.first() },
        root,
        isIndexed = true,
        withheld = withheld,
    )

    /** The declared diagrams, in the order they were given. */
    val entries: Collection<ModelMetadata> get() = byPath.values

    /** The path to look a file up by: relative to the corpus root when there is one, else its name. */
    fun pathOf(file: File): String {
        val base = root ?: return file.name
        return try {
            // relativize can throw, for example for paths on different roots, and then the bare
            // name is used.
            base.toPath().toAbsolutePath().normalize()
                .relativize(file.toPath().toAbsolutePath().normalize())
                .toString()
        } catch (e: Exception) {
            file.name
        }
    }

    /**
     * A path miss falls back to the unique-name map, so a file reached by a different relative
     * path can still match by its name.
     */
    fun metadataFor(file: File): ModelMetadata? =
        byPath[DiagramsIndex.normalizePath(pathOf(file))] ?: byUniqueName[file.name]

    /** Whether [file] should be published. Without an index, everything is. */
    fun includes(file: File): Boolean = !isIndexed || metadataFor(file) != null

    companion object {
        /** A selection that declares nothing, which everything is part of. */
        internal fun unindexed() = DiagramSelection(emptyMap(), emptyMap(), root = null, isIndexed = false)
    }
}
