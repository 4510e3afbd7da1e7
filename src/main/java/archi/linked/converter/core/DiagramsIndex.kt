/*
 * Holds the two rules every reader of a diagrams index shares: the pattern a declared model or
 * view id must match, and the normal form of a declared file path. Callers compare paths only in
 * that form, so an index entry and a file found on disk meet on one key.
 */
package archi.linked.converter.core

/**
 * The rules of the diagrams index, the YAML file beside the diagrams that names each one with
 * its model id, view id and lifecycle state.
 */
object DiagramsIndex {

    /**
     * A model or view id: lowercase letters and digits, optionally joined by single '-', '_' or
     * '.'. The id becomes an IRI path segment, so nothing else is allowed.
     */
    val ID_PATTERN = Regex("[a-z0-9]+(?:[-_.][a-z0-9]+)*")

    /** Tolerates backslashes, `./`, duplicate separators and surrounding slashes in entries. */
    fun normalizePath(path: String): String =
        path.replace('\\', '/').removePrefix("./").trim('/').split('/')
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")
}
