/*
 * Holds one extension triple as unresolved text, plus its direction, a literal flag and the origin
 * label that starts every warning about it. The companion factory turns raw direction text into a
 * LinkDirection and keeps that text only when parsing fails, so the emitter can report it.
 */
package archi.linked.converter.core.extension

/**
 * One triple an extension contributes: `subject predicate target`.
 *
 * Everything that arrives as text — a direction that is not a direction,
 * a value that looks like a prefix but is not declared — is checked when it
 * is written, by [ExtensionAssertionEmitter].
 */
data class ExtensionAssertion(
    val subject: String,
    val predicate: String,
    val target: String,
    val direction: LinkDirection = LinkDirection.FORWARD,
    val objectIsLiteral: Boolean = false,
    /** The raw text when it did not parse to a [LinkDirection]; reported, then read as FORWARD. */
    val rawDirection: String? = null,
    val origin: String,
) {
    companion object {
        /** Parse a raw direction at the boundary, keeping the raw text when it is not a direction. */
        fun of(
            subject: String,
            predicate: String,
            target: String,
            rawDirection: String? = null,
            objectIsLiteral: Boolean = false,
            origin: String,
        ): ExtensionAssertion {
            val parsed = LinkDirection.parseOrNull(rawDirection) ?: LinkDirection.FORWARD
            // rawDirection is null both when no direction was given and when it parsed. A non-null
            // value therefore always means unparseable text, e.g. 'sideways' gives FORWARD with
            // rawDirection 'sideways'.
            val kept = if (rawDirection != null && LinkDirection.parseOrNull(rawDirection) == null) rawDirection else null
            return ExtensionAssertion(subject, predicate, target, parsed, objectIsLiteral, kept, origin)
        }
    }
}
