package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertion

/**
 * Model-level metadata that should be included in the RDF output.
 *
 * @param modelId Stable identity of the model.
 * @param fileName Original .archimate / XML file name.
 * @param state Lifecycle state; when null, [effectiveState] falls back to the default.
 * @param architectureState Architecture state authored into the source model, or null when the
 *   model carried none.
 * @param modelArchitectureState Architecture state of the model as a whole, or null.
 * @param viewId Stable identity of a single view, when this record describes one.
 * @param title Display title (optional)
 * @param author Optional author
 * @param version Optional version
 * @param created Optional creation date
 * @param modified Optional modification date
 * @param description Optional model documentation
 * @param modelTitle The title embedded in the model itself, or null.
 * @param formerModelIds Identifiers this model was previously known under.
 * @param formerViewIds View counterpart of [formerModelIds].
 * @param supersededBy The identifier that replaces this model, if any.
 * @param prefixes Namespace prefix → URI map for output.
 * @param assertions ArchiMate <extension> content lifted to RDF (see archi.linked.converter.core.extension)
 * @param viewAssertions View-targeted extension content
 * @param modelAssertions Model-targeted extension content
 */
data class ModelMetadata(
    val modelId: String,
    val fileName: String,
    val state: LifecycleState? = null,
    val architectureState: ArchitectureState? = null,
    val modelArchitectureState: ArchitectureState? = null,
    val viewId: String? = null,
    val title: String? = null,
    val author: String? = null,
    val version: String? = null,
    val created: String? = null,
    val modified: String? = null,
    val description: String? = null,
    val modelTitle: String? = null,
    val formerModelIds: List<String> = emptyList(),
    val formerViewIds: List<String> = emptyList(),
    val supersededBy: String? = null,
    val prefixes: Map<String, String> = emptyMap(),
    val assertions: List<ExtensionAssertion> = emptyList(),
    val viewAssertions: List<ExtensionAssertion> = emptyList(),
    val modelAssertions: List<ExtensionAssertion> = emptyList()
) {
    /** The view id of this record, or null for a model record. */
    val effectiveViewId: String? get() = viewId

    /** State defaulting to DEFAULT when the caller did not pin one. */
    val effectiveState: LifecycleState get() = state ?: LifecycleState.DEFAULT

    /**
     * The former identifiers that apply to this record: [formerViewIds] for a view record,
     * [formerModelIds] otherwise.
     */
    val formerOutputNames: List<String> get() = if (viewId != null) formerViewIds else formerModelIds
}
