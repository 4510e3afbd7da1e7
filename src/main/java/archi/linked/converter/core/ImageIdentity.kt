/*
 * Assembles the converter image record for provenance from an entrypoint, a version and values
 * read only from the supplied environment map, making no external lookups. The env parameter
 * defaults to the process environment, so callers can pass their own map instead.
 */
package archi.linked.converter.core

/**
 * The coordinates of the converter image this run executed as.
 *
 * A tag alone may not pin the code that ran; the digest and the source revision
 * are what a consumer or a reviewer can verify.
 *
 * Nothing here reaches out for them. CI says what it started from
 * ([ENV_OVERRIDE] or `CI_JOB_IMAGE`), the image says what it is built from
 * ([ENV_BAKED]). Where none is set the image reference is absent.
 */
object ImageIdentity {

    /** The reference the run wants attributed. */
    const val ENV_OVERRIDE = "LA_IMAGE_REF"

    /** The reference the running image was built from. */
    const val ENV_BAKED = "LA_IMAGE_REF_BUILD"

    /** The git revision the converter ran from. */
    const val ENV_REVISION = "LA_SOURCE_REVISION"

    /** The source repository URL. Completes [ENV_REVISION]. */
    const val ENV_SOURCE_URL = "LA_SOURCE_URL"

    /** Optional explicit revision URL; wins over [ENV_SOURCE_URL] composition. */
    const val ENV_REVISION_URL = "LA_SOURCE_REVISION_URL"

    /**
     * The image reference is taken from the explicit argument first, then LA_IMAGE_REF, then
     * CI_JOB_IMAGE, then LA_IMAGE_REF_BUILD, and blank values are skipped. An explicit "" with
     * CI_JOB_IMAGE set to "img" gives "img", and with all of them unset the reference is null.
     */
    fun resolve(
        entrypoint: String,
        explicit: String? = null,
        env: Map<String, String> = System.getenv(),
        version: String? = manifestVersion(),
    ): ConversionProvenance.ConverterImage = ConversionProvenance.ConverterImage(
        entrypoint,
        version,
        explicit?.takeIf { it.isNotBlank() }
            ?: env[ENV_OVERRIDE]?.takeIf { it.isNotBlank() }
            ?: env["CI_JOB_IMAGE"]?.takeIf { it.isNotBlank() }
            ?: env[ENV_BAKED]?.takeIf { it.isNotBlank() },
        // The commit the run was produced from; null when the run carries no revision.
        revisionUrl(env),
    )

    /**
     * The URL of the commit the converters ran from, or null when this run
     * carries no revision to point at. An explicit [ENV_REVISION_URL] wins; otherwise
     * it is composed from [ENV_SOURCE_URL] and the revision.
     */
    private fun revisionUrl(env: Map<String, String>): String? {
        // A non-blank explicit revision URL is returned as is, without needing the revision or the
        // source URL.
        env[ENV_REVISION_URL]?.takeIf(String::isNotBlank)?.let { return it }
        // Without a revision there is nothing to point at, so null is returned even when a source
        // URL is set.
        val revision = env[ENV_REVISION]?.takeIf(String::isNotBlank) ?: return null
        // Trailing slashes are trimmed before composing, so 'repo/' and 'repo' give the same base.
        // A missing source URL also yields null.
        val project = env[ENV_SOURCE_URL]?.takeIf(String::isNotBlank)?.trimEnd('/') ?: return null
        return GitProvenance.commitUrl(project, revision)
    }

    /** The built version, from the jar manifest. Null when run as a class, not a jar. */
    fun manifestVersion(): String? = ImageIdentity::class.java.`package`?.implementationVersion
}
