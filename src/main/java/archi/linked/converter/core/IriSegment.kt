/*
 * Turns arbitrary ids into URL path segments and offers a length bound for readable segments.
 * pathSegment keeps an id made only of allowed characters and otherwise URL-encodes the whole id,
 * and pathSegments applies that to each '/'-separated part. With bounded, digest and fits, a
 * caller can shorten a long segment to a readable prefix plus a hash of the full text. The object
 * holds only constants and the compiled PLAIN_SEGMENT pattern, so each function depends on its
 * argument alone.
 */
package archi.linked.converter.core

/**
 * Builds IRI path segments and bounds overlong readable segments by appending a stable
 * SHA-256 digest of the full input.
 */
object IriSegment {
    /** Maximum size of one segment, measured in UTF-8 bytes. */
    const val MAX_BYTES = 255

    /** Number of characters of the readable form kept before the digest suffix is added. */
    const val READABLE_BUDGET = 180

    /** Hex digits kept of the SHA-256 digest (eighty bits). */
    const val DIGEST_CHARS = 20

    /**
     * Truncates [readable] to [READABLE_BUDGET] characters, and further by whole characters until
     * the result fits [MAX_BYTES] in UTF-8, and appends `__` plus its digest. A pure function of
     * the input. Trailing underscores are stripped first so the separator cannot blur into the
     * run the truncation left behind.
     */
    fun bounded(readable: String): String {
        val suffix = "__" + digest(readable)
        var head = readable.take(READABLE_BUDGET)
        while (!fits(head + suffix)) head = head.dropLast(if (head.last().isLowSurrogate()) 2 else 1)
        return head.trimEnd('_') + suffix
    }

    /**
     * Hex SHA-256 of the whole original text, cut to [DIGEST_CHARS]. Hashing the full input rather
     * than the truncated prefix keeps two inputs that share a long prefix from colliding.
     */
    fun digest(readable: String): String {
        // Hashes the UTF-8 bytes of the full text into a 32-byte SHA-256 digest.
        val bytes = java.security.MessageDigest.getInstance("SHA-256").digest(readable.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, 64 in all, and the first 20 are kept.
        return bytes.joinToString("") { "%02x".format(it) }.take(DIGEST_CHARS)
    }

    /** Whether [segment] fits within [MAX_BYTES], measured in UTF-8 bytes rather than characters. */
    fun fits(segment: String): Boolean = segment.toByteArray(Charsets.UTF_8).size <= MAX_BYTES

    /**
     * Encodes [id] as a single URL path segment: an id made only of RFC 3986 `pchar` characters,
     * percent escapes or non-ASCII characters is kept as is; any other id is URL-encoded as UTF-8,
     * with a space coded as %20.
     */
    fun pathSegment(id: String): String =
        if (PLAIN_SEGMENT.matches(id)) {
            // Existing percent escapes are kept, so `a%20b` is not encoded a second time.
            id
        } else {
            // Once any character falls outside the pattern, the whole id is encoded, including
            // '%', '/' and non-ASCII characters: `a b%20` becomes `a+b%2520` and then
            // `a%20b%2520`. URLEncoder writes a literal '+' as %2B, so the replace touches only
            // spaces. An empty id also lands here and stays empty.
            java.net.URLEncoder.encode(
                id,
                Charsets.UTF_8
            ).replace("+", "%20")
        }

    /** Encodes a `/`-separated nesting path (e.g. a folder path), segment-by-segment then re-joined. */
    fun pathSegments(id: String): String = id.split('/').joinToString("/") { pathSegment(it) }

    /** Non-empty, only RFC 3986 pchar (sub-delims + `:@`), percent-escapes, or already-non-ASCII chars. */
    private val PLAIN_SEGMENT = Regex("(?:[A-Za-z0-9\\-._~!\$&'()*+,;=:@]|%[0-9A-Fa-f]{2}|[^\\x00-\\x7F])+")
}
