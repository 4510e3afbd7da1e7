/*
 * Derives every IRI of one exported model from a normalized base, the notation and the model id.
 * Most methods build a relative path under `<notation>/<modelId>/` and pass it to the private iri
 * helper, which joins it to the base through UriUtil and wraps it with the shared ValueFactory.
 * Shape and rationale IRIs are built by appending to an IRI that is already minted. Folder IRIs
 * take their prefix from the caller's segments rather than from the stored notation and model id.
 * All fields are fixed at construction, so the methods need no particular call order.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/**
 * Mints every stable, UUID-free IRI for one exported model.
 *
 * IRIs are derived from Archi identifiers, never generated fresh, so a re-export from the
 * same `.archimate` model produces the same IRIs. The scheme is hierarchical:
 *
 *   <base>/<notation>/<model>/<kind>/<id…>
 */
class IriMinting(
    /**
     * Shared ValueFactory, used by the iri helper and also directly by shapeIri and
     * decisionRationaleIri.
     */
    private val vf: ValueFactory,
    base: String,
    private val notation: String,
    private val modelId: String,
) {
    /**
     * Normalized once at construction, so every path joined in iri starts from the same base
     * string.
     */
    private val base = UriUtil.normalizeBase(base)

    /** The model namespace, `<base>/<notation>/<modelId>/`. */
    fun namespace(): String = UriUtil.join(base, "$notation/$modelId/")

    /** The model-container IRI (`…/<notation>/<model>/model`). */
    fun modelIri(): IRI = iri("$notation/$modelId/model")

    /** The older model IRI (`…/<notation>/<model>` with no `/model` suffix). */
    fun legacyModelIri(): IRI = iri("$notation/$modelId")

    /** The named graph holding the view layout (`…/graph/views`). Distinct from the semantic graph. */
    fun viewsGraphIri(): IRI = iri("$notation/$modelId/graph/views")

    /** The named graph holding provenance (`…/graph/provenance`). */
    fun provenanceGraphIri(): IRI = iri("$notation/$modelId/graph/provenance")

    /**
     * The model's semantic graph (`…/graph/semantic`), or, when [sourcePath] is given, the semantic
     * graph for that source beneath it (`…/graph/semantic/<sourcePath>`).
     */
    fun semanticGraphIri(sourcePath: String? = null): IRI {
        // A null sourcePath yields the model-wide semantic graph. Any other value, even an empty
        // string, is appended as given without IriSegment encoding, so a '/' in it adds further
        // path levels.
        return if (sourcePath == null) {
            iri("$notation/$modelId/graph/semantic")
        } else {
            iri("$notation/$modelId/graph/semantic/$sourcePath")
        }
    }

    /** Graph path suffixes under the model namespace. */
    object GraphSuffix {
        /**
         * Each constant matches the suffix that the corresponding graph method appends after
         * `<notation>/<modelId>/`.
         */
        const val SEMANTIC = "graph/semantic"
        const val MODEL = "graph/model"
        const val VIEWS = "graph/views"
        const val PROVENANCE = "graph/provenance"
    }

    /** The model-structure graph (`…/graph/model`). */
    fun modelGraphIri(): IRI {
        return iri("$notation/$modelId/graph/model")
    }

    /** AM-native element IRI keyed on the Archi element id. */
    fun elementIri(id: String): IRI {
        // pathSegments keeps '/' in the id as nesting: id `a/b` gives `…/element/a/b`, with each
        // part encoded on its own.
        return iri("$notation/$modelId/element/${IriSegment.pathSegments(id)}")
    }

    /** AM-native relationship IRI keyed on the Archi relationship id. */
    fun relationshipIri(id: String): IRI {
        return iri("$notation/$modelId/relationship/${IriSegment.pathSegments(id)}")
    }

    /**
     * AM-native view IRI keyed on the Archi view id. The view's node/link shapes hang
     * off this IRI as hash fragments ([nodeIri]/[linkIri]).
     */
    fun viewIri(viewId: String): IRI {
        // The whole view id forms one segment: `a/b` becomes `…/view/a%2Fb`, so the view stays a
        // single level that shape fragments can attach to.
        return iri("$notation/$modelId/view/${IriSegment.pathSegment(viewId)}")
    }

    /** Node shape IRI: the view's IRI plus a `#node-<nodeId>` fragment. */
    fun nodeIri(view: IRI, nodeId: String): IRI = shapeIri(view, "node", nodeId)

    /** Link shape IRI: the view's IRI plus a `#link-<linkId>` fragment. */
    fun linkIri(view: IRI, linkId: String): IRI = shapeIri(view, "link", linkId)

    /** `<viewIri>#<kind>-<stableKey>`; the view IRI must not already contain a `#`. */
    private fun shapeIri(view: IRI, kind: String, stableKey: String): IRI {
        // require throws IllegalArgumentException here. An IRI carries only one fragment, so a
        // view IRI that already holds a '#' would end up with two.
        require('#' !in view.stringValue()) { "A view's IRI holds no '#', so a shape can be named in it: ${view.stringValue()}" }
        // Example: node id `n 1` on view `…/view/v1` gives `…/view/v1#node-n%201`.
        return vf.createIRI("${view.stringValue()}#$kind-${IriSegment.pathSegment(stableKey)}")
    }

    /** A decision's IRI under the model: `<model>/decision/<decisionId>`. */
    fun decisionIri(decisionId: String): IRI {
        return iri("$notation/$modelId/decision/${IriSegment.pathSegment(decisionId)}")
    }

    /** A stakeholder's IRI under the model: `<model>/stakeholder/<key>`. */
    fun stakeholderIri(key: String): IRI {
        return iri("$notation/$modelId/stakeholder/${IriSegment.pathSegment(key)}")
    }

    /** A decision's rationale IRI: `<decisionIri>/rationale`, derived from the parent decision IRI. */
    fun decisionRationaleIri(decisionId: String): IRI {
        // Appended to the decision IRI rather than minted from base, so the rationale sits
        // directly beneath its decision.
        return vf.createIRI("${decisionIri(decisionId).stringValue()}/rationale")
    }

    /**
     * Documentation IRI: `<model>/documentation/<owner path>/<file>`, using [ordinal] in place of
     * the file segment when no [file] is given.
     */
    fun documentationIri(ownerId: String, file: String?, ordinal: Int): IRI {
        // The ordinal is used only when file is null: owner `e1` with no file and ordinal 2 gives
        // `…/documentation/e1/2`.
        val segment = file?.let(IriSegment::pathSegment)
        return iri("$notation/$modelId/documentation/${IriSegment.pathSegments(ownerId)}/${segment ?: ordinal.toString()}")
    }

    /**
     * Folder IRI: the first two [segments] form the prefix and the rest the folder path under
     * `folder/`; with no further segments the root sentinel [ROOT_FOLDER] is used.
     */
    fun folderIri(vararg segments: String): IRI {
        // Segments are joined here without encoding. Example: (`archimate`, `m1`) gives
        // `archimate/m1/folder/am-root`, and (`archimate`, `m1`, `Business`, `Actors`) gives
        // `archimate/m1/folder/Business/Actors`.
        val prefix: String = segments.take(2).joinToString("/")
        val subpath: String = segments.drop(2).joinToString("/")
        return if (subpath.isEmpty()) iri("$prefix/folder/$ROOT_FOLDER") else iri("$prefix/folder/$subpath")
    }

    /** IRI for a caller-composed path, resolved against the base like every minted name. */
    fun customIri(path: String): IRI = iri(path)

    private fun iri(path: String): IRI = vf.createIRI(UriUtil.join(base, path))

    companion object {
        /** Sentinel folder path segment for the model root. */
        const val ROOT_FOLDER = "am-root"
    }
}
