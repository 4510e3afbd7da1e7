/*
 * Carries the settings shared by every dialect's conversion as read-only constructor properties.
 * The class is open so that dialect-specific options can extend it. Only inputFile, baseIri and
 * modelId are required. Every other property has a default, including null for metadata and run
 * provenance.
 */
package archi.linked.converter.core

import java.io.File

/**
 * Options for a conversion. This is the dialect-agnostic common set; per-dialect
 * flags live in subclasses.
 */
open class ConversionOptions(
    val inputFile: File,
    val baseIri: String,
    val modelId: String,
    val nsCore: String = "https://meta.linked.archi/core#",
    val nsCoreVis: String = "https://meta.linked.archi/core-vis#",
    val typeMapping: TypeMapping = TypeMapping.EMPTY,
    val emitSkosLabels: Boolean = true,
    val labelLanguage: String = "en",
    val emitIdentifiers: Boolean = true,
    val emitDirectRelTriples: Boolean = true,
    /**
     * Whether to emit view/geometry triples. Defaults true; callers may set it
     * false for a view-free (lite) graph.
     */
    val includeViews: Boolean = true,
    /**
     * Optional caller-supplied model-level metadata. `null` means a plain
     * conversion.
     */
    val metadata: ModelMetadata? = null,
    /**
     * Per-run generation/provenance context. `null` means a plain conversion
     * with no run provenance. See [ConversionProvenance].
     */
    val runProvenance: ConversionProvenance.Run? = null
) {
    /**
     * These constants repeat the constructor's default literals rather than being referenced by
     * them, so changing one does not change the other.
     */
    companion object {
        const val NS_CORE_DEFAULT = "https://meta.linked.archi/core#"
        const val NS_CORE_VIS_DEFAULT = "https://meta.linked.archi/core-vis#"
        const val LABEL_LANGUAGE_DEFAULT = "en"
    }
}
