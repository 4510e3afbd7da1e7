/*
 * Validates base IRIs and reshapes them into slash-terminated namespaces, then builds IRIs by
 * appending paths or fragment separators to them.
 */
package archi.linked.converter.core

import java.net.URI

/** URI composition helpers. */
object UriUtil {

    /**
     * Normalize a base IRI to namespace shape: it must be an absolute
     * `http(s)` IRI and must hold no fragment (`#`) or query (`?`) — the
     * converter appends paths and sub-namespaces after it — and it must end
     * with a `/`.
     */
    fun normalizeBase(base: String): String {
        val trimmed = base.trim()
        // Parsing throws URISyntaxException on malformed input before any of the require checks
        // run.
        val uri = URI(trimmed)
        require(uri.isAbsolute) { "Base IRI must be absolute: '$base'" }
        require(uri.scheme.equals("https", ignoreCase = true) ||
            uri.scheme.equals("http", ignoreCase = true)) { "Base IRI must be an https: or http: IRI: '$base'" }
        // The check runs on the raw string, so even an empty fragment or query such as a trailing
        // '#' is refused.
        require(!trimmed.contains('#') && !trimmed.contains('?')) { "Base IRI must hold no '#' or '?': '$base'" }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /** Join a base namespace with a relative path, avoiding double slashes. */
    fun join(base: String, path: String): String {
        val b = normalizeBase(base)
        val p = path.removePrefix("/")
        return "$b$p"
    }

    /** Make sure a namespace IRI ends cleanly for fragment appending. */
    fun ensureNamespaceTerminator(base: String): String {
        return if (base.endsWith("#") || base.endsWith("/")) base else "$base#"
    }
}
