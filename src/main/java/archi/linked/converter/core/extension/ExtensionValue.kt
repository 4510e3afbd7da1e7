/*
 * Splits an extension's text value into an optional prefix and the namespace that prefix maps to,
 * without building any IRI. ValueResolver then decides what the parts mean.
 */
package archi.linked.converter.core.extension

/**
 * A value an extension hands to the core as text.
 *
 * This class resolves nothing — it only recognises the shape `prefix:token`
 * and carries the namespace along for [ValueResolver]. A value without that
 * shape is carried whole.
 */
data class ExtensionValue(
    /** The text as it appeared in the source, trimmed. */
    val raw: String,
    /** The prefix when the text has the shape `prefix:token`. */
    val prefix: String? = null,
    /** The namespace for [prefix], or null when no such prefix is declared. */
    val prefixNamespace: String? = null,
) {
    companion object {
        private val PREFIX = Regex("^[A-Za-z_][A-Za-z0-9_.\\-]*$")

        /**
         * Recognise the shape, leaving authority on the prefix to the resolver.
         *
         * The prefix is kept even when [lookupNamespace] knows no namespace
         * for it; the namespace is then null.
         */
        fun of(raw: String, lookupNamespace: (prefix: String) -> String?): ExtensionValue {
            val trimmed = raw.trim()
            val colon = trimmed.indexOf(':')
            // indexOf gives -1 when there is no colon and 0 for a leading colon. Both keep the
            // text whole, so ':x' has no prefix.
            if (colon <= 0) return ExtensionValue(trimmed)
            val candidate = trimmed.substring(0, colon)
            if (!PREFIX.matches(candidate)) return ExtensionValue(trimmed)
            return ExtensionValue(trimmed, candidate, lookupNamespace(candidate))
        }
    }
}
