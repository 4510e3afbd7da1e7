/*
 * Builds the diagram index text in a StringBuilder and writes it once, beside a pointer to the
 * export it annotates. writeIfAbsent writes a fixed header, including the VIEWPOINTS list and the
 * export path relative to the index's folder. It then writes one entry per pulled diagram. comment
 * keeps each name on one line, and relativise gives the path with forward slashes.
 */
package archi.linked.leanix.pull

import java.io.File

/**
 * Writes the diagram index scaffold, whose `viewpoint:` entries are left EMPTY for a person
 * to fill in: a diagram's contents cannot choose between viewpoints that cover identical
 * concept sets, and a Free Draw canvas says nothing about what was drawn on it.
 */
object DiagramIndexWriter {

    /** Viewpoint names and notes, written into the generated file's comments only. */
    private val VIEWPOINTS = listOf(
        "ApplicationPortfolio" to "catalog — applications with capability alignment and ownership",
        "TechnologyLandscape" to "catalog — IT components, categories, platforms, providers",
        "InterfaceMap" to "diagram — applications, interfaces and the data they exchange",
        "CapabilityMap" to "diagram — capabilities and their supporting applications",
        "TransformationRoadmap" to "diagram — objectives, initiatives and what they impact",
    )

    /** Return true if written. An existing index is never overwritten. */
    fun writeIfAbsent(file: File, exportFile: File, diagrams: List<LeanIxDiagramExport.DiagramRecord>): Boolean {
        // Returning before any other work leaves a hand-edited index untouched.
        if (file.exists()) return false
        file.parentFile?.mkdirs()

        val out = StringBuilder()
        out.appendLine("# Diagram index for the LeanIX diagram export, read by leanix2linkedarchi.")
        out.appendLine("#")
        out.appendLine("# Generated once by 'leanix-pull pull-diagrams', then yours to edit: a later")
        out.appendLine("# pull will not overwrite it.")
        out.appendLine("#")
        out.appendLine("# 'viewpoint:' is the reason this file exists. It cannot be inferred — two of")
        out.appendLine("# the published LeanIX viewpoints cover identical concept sets, so a diagram's")
        out.appendLine("# contents cannot pick between them, and a Free Draw canvas says nothing about")
        out.appendLine("# what was drawn on it. Left blank, the view carries no viewpoint, which is")
        out.appendLine("# honest. Filled in, 'show me every capability map' becomes one query.")
        out.appendLine("#")
        out.appendLine("# Published viewpoints (lmmvp:):")
        for ((name, note) in VIEWPOINTS) out.appendLine("#   $name — $note")
        out.appendLine("#")
        out.appendLine("# 'status:' works as it does in every other index: draft, in-review, publish,")
        out.appendLine("# deprecated, archived. Omit it and the diagram is converted with no")
        out.appendLine("# adms:status, which is different from claiming it is published.")
        out.appendLine("#")
        // For example, an index at out/index.yaml and an export at out/export/diagrams.json give
        // "export/diagrams.json".
        out.appendLine("# Export: ${relativise(exportFile, file.parentFile)}")
        out.appendLine("diagrams:")

        // With no diagrams, the loop below writes nothing, so this branch gives the diagrams key
        // an explicit empty list.
        if (diagrams.isEmpty()) {
            // No diagrams is a state worth stating, not a file ending in "diagrams:".
            out.appendLine("  # No diagrams were pulled, so there is nothing to annotate yet.")
            out.appendLine("  []")
        }

        for (diagram in diagrams) {
            // Each entry gets its id, the name and reference count as comments only, a blank
            // viewpoint for a person to fill, and status preset to publish.
            out.appendLine("  - id: ${diagram.id}")
            // A name containing line breaks would spill out of the comment line, so whitespace is
            // collapsed first.
            diagram.name?.let { out.appendLine("    # name: ${comment(it)}") }
            out.appendLine("    # ${diagram.factSheetIds.size} fact sheet reference(s)")
            out.appendLine("    viewpoint:")
            out.appendLine("    status: publish")
        }

        file.writeText(out.toString(), Charsets.UTF_8)
        return true
    }

    /**
     * For example, "Capability\n  Map " becomes "Capability Map".
     */
    private fun comment(text: String): String = text.replace(Regex("\\s+"), " ").trim()

    private fun relativise(target: File, base: File?): String {
        // There is no folder to relate to, so only the export's file name is written.
        if (base == null) return target.name
        // relativize throws when the paths cannot be related, such as different roots, and then
        // the file name is used instead. The separator swap makes Windows paths read the same.
        // Identical paths relativize to "", which ifEmpty also replaces with the name.
        return runCatching { base.absoluteFile.toPath().relativize(target.absoluteFile.toPath()).toString() }
            .getOrDefault(target.name)
            .replace(File.separatorChar, '/')
            .ifEmpty { target.name }
    }
}
