/*
 * Merges an identity declared in both a source file and the diagram index into one value, and
 * fails fast when the two differ.
 */
package archi.linked.converter.core

import java.io.File

/**
 * Reconciles an identity declared in two places for the same element.
 *
 * A creator may declare an identity both inside the diagram file and in the index. When
 * both are present they must agree; when either is absent the other stands.
 */
object IdentityAgreement {

    /**
     * Returns the declared identity, validating the two declarations agree.
     *
     * @param level labels the error; the message reads "<level> id".
     * @throws IllegalArgumentException when both are present and differ.
     */
    fun reconcile(
        level: String,
        inFile: String?,
        inIndex: String?,
        sourceFile: File,
        indexFile: File?,
    ): String? {
        // Values are trimmed and blank ones count as absent, so " a1 " and "a1" agree and an empty
        // declaration defers to the other.
        val fromFile = inFile?.trim()?.takeIf { it.isNotEmpty() }
        val fromIndex = inIndex?.trim()?.takeIf { it.isNotEmpty() }

        if (fromFile == null) return fromIndex
        if (fromIndex == null) return fromFile
        // The comparison is exact and case-sensitive; the message names the index file, or says
        // "the diagram index" when indexFile is null.
        require(fromFile == fromIndex) {
            "Conflicting $level id for '${sourceFile.name}': the source file declares " +
                "'$fromFile', ${indexFile?.name ?: "the diagram index"} declares '$fromIndex'. " +
                "Remove one of the two declarations."
        }
        return fromFile
    }
}
