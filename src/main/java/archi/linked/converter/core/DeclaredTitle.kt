/*
 * Picks the label a view is published with, trying the index entry's title, then the notation's
 * own title, then the view id. Blank or whitespace-only titles count as absent, and any title used
 * is returned trimmed. Falling back to the id is reported through onWarn, or refused with
 * IllegalArgumentException when requireDeclared is set.
 */
package archi.linked.converter.core

import java.io.File

/**
 * Resolves a view's title from what it **declares**, so that a label is
 * something written to be read rather than an address.
 */
object DeclaredTitle {

    /**
     * A view's human title: the diagram's declared `title`, else the one the
     * notation itself carries — else its `id`.
     *
     * @param indexTitle The `title` written on the diagram's index entry, if any.
     * @param notationTitle What the notation itself said, if anything.
     * @param fallbackId The id published in its place.
     * @param requireDeclared Makes a missing title an error instead of publishing
     *   the id as the view's `skos:prefLabel` with a warning.
     * @param onWarn Receives the warning when the id is used as the title.
     */
    fun forView(
        indexTitle: String?,
        notationTitle: String?,
        fallbackId: String,
        inputFile: File,
        requireDeclared: Boolean = false,
        onWarn: (String) -> Unit = {},
    ): String {
        // The index entry wins over the notation: given 'Sales' there and 'Sales flow' in the
        // notation, 'Sales' is returned.
        declared(indexTitle)?.let { return it }
        declared(notationTitle)?.let { return it }

        if (requireDeclared) {
            // Thrown before any warning, so under requireDeclared onWarn is never called.
            throw IllegalArgumentException("--require-title is set and no title was declared for '${inputFile.name}'. " +
                "Without one the view id '$fallbackId' becomes its label, which is an address rather than " +
                "something written to be read. Add 'title:' to the diagram index entry, or a 'title' line to the diagram.")
        }

        onWarn("'${inputFile.name}' declares no title, so the view id '$fallbackId' is published as its " +
            "skos:prefLabel. Add 'title:' to the diagram index entry, or a 'title' line to the diagram — " +
            "or pass --require-title to make this an error.")
        return fallbackId
    }

    /**
     * Shared by both sources, so null and '  ' are treated alike.
     */
    private fun declared(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }
}
