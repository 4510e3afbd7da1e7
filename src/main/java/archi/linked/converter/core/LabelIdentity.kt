/*
 * Normalizes labels into slugs and lowercase comparison keys. slug rewrites a name into letters,
 * digits, '_', '-' and '.', canonical lowercases that slug, and sameLabel compares two labels
 * through canonical.
 */
package archi.linked.converter.core

/**
 * Shared label normalization: the slug and canonical-key functions that element
 * import and export both use.
 */
object LabelIdentity {
    /**
     * Mint an IRI-safe local identifier for an element [name]. Characters outside
     * `[A-Za-z0-9_\-.]` are replaced with `_`, runs of `_` are collapsed, and leading and
     * trailing `_` are removed; a name with no valid characters falls back to `element`.
     */
    fun slug(name: String): String {
        // Example: ` EHR Integration! ` trims to `EHR Integration!` and becomes
        // `EHR_Integration_`.
        val cleaned: String = name.trim().replace("[^a-zA-Z0-9_\\-.]".toRegex(), "_")
        val collapsed: String = cleaned.replace("_+".toRegex(), "_")
        // Stripping the ends gives `EHR_Integration`, which canonical turns into
        // `ehr_integration`.
        val trimmed: String = collapsed.trimStart('_').trimEnd('_')
        // Names such as `!!!` and the empty string both fall back to `element`, so their canonical
        // keys are equal.
        return if (trimmed.isEmpty()) "element" else trimmed
    }

    /**
     * The canonical comparison key: [slug] lowercased, so `"EHR Integration"` and
     * `"ehr_integration"` share one key. Lossy by design.
     */
    fun canonical(label: String): String = slug(label).lowercase()

    /**
     * Whether two labels canonicalize to the same (case/delimiter-insensitive) element identity. A
     * null on either side is "no value to compare", never a match.
     */
    fun sameLabel(first: String?, second: String?): Boolean =
        first != null && second != null && canonical(first) == canonical(second)
}
