/*
 * Parses a direction setting into one of three constants after trimming and lowercasing it, and
 * leaves null for the caller to handle when the text matches nothing.
 */
package archi.linked.converter.core.extension

/** The single direction value the link property vocabulary defines. */
enum class LinkDirection {
    FORWARD, BACKWARD, BOTH;

    companion object {
        /** The accepted set, for error messages and validate output. */
        const val ACCEPTED = "Forward, Backward, Both, None"

        /** Case-insensitive parse. A missing, empty or "None" value yields
         *  [FORWARD]; an unrecognised value yields null. */
        fun parseOrNull(raw: String?): LinkDirection? = when (raw?.trim()?.lowercase()) {
            // Because trimming runs first, a whitespace-only value such as "  " also reaches this
            // branch and becomes FORWARD.
            null, "", "none" -> FORWARD
            "forward" -> FORWARD
            "backward" -> BACKWARD
            "both" -> BOTH
            else -> null
        }
    }
}
