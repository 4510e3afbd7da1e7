/*
 * Turns an ExtensionValue into an IRI using the prefix and prefixNamespace the value already
 * carries; it does no prefix parsing of its own. resolve checks, in order, empty text, then bare
 * names against a caller-supplied base, then expansion through a declared namespace, and accepts
 * the raw text itself only when it looks absolute. namesResource applies the same absoluteness
 * tests as a yes/no check and needs no base.
 */
package archi.linked.converter.core.extension

/**
 * Resolves a `prefix:name` value or a bare name to an IRI.
 */
object ValueResolver {

    /**
     * Schemes that name an absolute resource with no `://` authority to betray
     * them — `urn:`, `mailto:`, `tag:`, `doi:`, `data:`. Without this, a raw
     * such as `urn:x-example:tag` would be taken for a prefixed name and be
     * reported as "prefix not declared", although none of these need declaring.
     */
    private val ABSOLUTE_SCHEMES = setOf("urn", "mailto", "tag", "doi", "data")

    /**
     * Whether [value] names a resource by its notation: it has a prefix and
     * either that prefix has a declared namespace, the value carries a `://`
     * authority, or the prefix is one of the authority-less schemes in
     * [ABSOLUTE_SCHEMES].
     */
    fun namesResource(value: ExtensionValue): Boolean {
        // A value with no prefix never counts as naming a resource here, even though resolve could
        // still turn it into an IRI through a bare-name base.
        val prefix = value.prefix ?: return false
        return value.prefixNamespace != null ||
                value.raw.contains("://") ||
                prefix.lowercase() in ABSOLUTE_SCHEMES
    }

    /**
     * Resolves [value] to a single IRI, or reports why it cannot be.
     *
     * [bareNameBase] is the IRI a prefix-less value is appended to; the
     * resolver never invents one. [bareNameOption] is the option that sets it,
     * named in the failure message so the message points at the fix.
     */
    fun resolve(value: ExtensionValue, bareNameBase: String?, bareNameOption: String): Resolution {
        val raw = value.raw
        if (raw.isEmpty()) return Resolution.Unresolvable(raw, "the value is empty")

        val prefix = value.prefix
        if (prefix == null) {
            // A prefix-less value. Bare names resolve against the given base.
            return if (bareNameBase != null) Resolution.AsIri(bareNameBase + raw)
            else Resolution.Unresolvable(
                raw,
                "'$raw' has no prefix and no absolute IRI scheme, so there is nothing to resolve it against. " +
                        "Set $bareNameOption to give bare names a base, declare a prefix for them, " +
                        "or write the IRI in full"
            )
        }

        // A declared namespace wins even when raw contains "://". The prefix and its colon are
        // dropped, so with prefix ex and raw ex:Task, substring(3) leaves Task and the result is
        // the namespace followed by Task.
        value.prefixNamespace?.let { return Resolution.AsIri(it + raw.substring(prefix.length + 1)) }

        // A `://` IRI or an authority-less absolute scheme is well-formed on
        // its face — using it asks nothing of a prefix declaration. Otherwise
        // this is a prefix:name with nothing to expand it against.
        if (!raw.contains("://") && prefix.lowercase() !in ABSOLUTE_SCHEMES) {
            return Resolution.Unresolvable(
                raw,
                "prefix '$prefix:' in '$raw' is not declared in the BPMN document. " +
                        "Add xmlns:$prefix=\"…\" to bpmn:definitions, or write the IRI in full"
            )
        }
        // The raw text is returned unchanged, so a urn: value or a "://" value with no declared
        // namespace passes through exactly as written.
        return Resolution.AsIri(raw)
    }
}
