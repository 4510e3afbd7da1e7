/*
 * Chooses the identifiers a model and its views publish under, preferring a declared value over
 * anything taken from the input file. A declared model or view id is trimmed, checked against
 * DiagramsIndex.ID_PATTERN through the shared private validated check, and rejected with
 * IllegalArgumentException if it fails. A model with no declared id either fails under
 * requireDeclared or falls back to the filename stem, which is only warned about through onWarn.
 */
package archi.linked.converter.core

import java.io.File

/**
 * Resolves a model's identity from what it **declares**, so that identity does
 * not hinge on how the input files happen to be named.
 */
object DeclaredIdentity {

    /**
     * A model's identifier: the declared `id` when one is given, else the
     * filename stem — which makes an author's choice of spelling load-bearing,
     * and also **un-validated**: a filename is not held to [DiagramsIndex.ID_PATTERN].
     *
     * A declared id is held to the same pattern a filename value is, because it
     * becomes an IRI path segment either way.
     *
     * @param requireDeclared Makes a missing declared id an error instead of
     *   falling back to the filename stem.
     * @param indexSupported Whether there is an index in which to declare one;
     *   without one the message must not send the user to it.
     * @param onWarn Receives the warning when the filename stem is not a valid id.
     */
    fun modelId(
        declared: String?,
        inputFile: File,
        requireDeclared: Boolean,
        indexSupported: Boolean = true,
        onWarn: (String) -> Unit = {},
    ): String {
        // Whitespace-only input counts as undeclared, and a declared id is returned trimmed; the
        // return exits modelId itself, so the requireDeclared check below never runs for it.
        declared?.trim()?.takeIf { it.isNotEmpty() }?.let { return validated(it, inputFile) }

        if (requireDeclared)
            // Reached only when nothing usable was declared; indexSupported changes only the
            // advice in the message.
            throw IllegalArgumentException(
                "--require-id is set and no model id was declared for '${inputFile.name}'. " +
                    "Without one the filename would become the identity, which is neither validated nor stable. " +
                    if (indexSupported) "Declare one in the diagram index, or pass --model-id." else "Pass --model-id.")

        // Only the last extension is dropped: 'sales.v2.puml' yields 'sales.v2'.
        val stem = inputFile.nameWithoutExtension
        if (!DiagramsIndex.ID_PATTERN.matches(stem))
            // Only a warning: the stem is returned as it stands even when it fails the pattern.
            onWarn("'${inputFile.name}' has no declared model id, and its filename is not a valid id " +
                "(${DiagramsIndex.ID_PATTERN.pattern}), so '$stem' becomes an IRI path segment as it stands. " +
                "Declare an id, or pass --require-id to make this an error.")

        return stem
    }

    /**
     * A view's identity **within its model** — the segment that keeps two views
     * of one model from publishing as one URI.
     *
     * Optional: the segment appears only when an author has declared one, so
     * `null` means none was declared.
     *
     * Held to [DiagramsIndex.ID_PATTERN] when declared, for the same reason a
     * model id is: it becomes the same kind of IRI segment.
     */
    fun viewId(declared: String?, inputFile: File): String? =
        declared?.trim()?.takeIf { it.isNotEmpty() }?.let { validated(it, inputFile, "view") }

    private fun validated(id: String, inputFile: File, level: String = "model"): String {
        // Throws IllegalArgumentException on a mismatch; level changes only the wording of the
        // message.
        require(DiagramsIndex.ID_PATTERN.matches(id)) {
            "Invalid $level id '$id' declared for '${inputFile.name}'. A $level id becomes an IRI path segment, " +
                "so it must match ${DiagramsIndex.ID_PATTERN.pattern} — lowercase letters and digits, " +
                "optionally with '-', '_' or '.'."
        }
        return id
    }
}
