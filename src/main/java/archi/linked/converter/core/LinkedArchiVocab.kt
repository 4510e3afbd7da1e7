/*
 * Builds, once at construction, every IRI the converter writes: core and visual terms from the two
 * namespace strings passed in, plus fixed RDF, Dublin Core terms, ADMS and schema.org terms. Each
 * property is assigned eagerly from the given ValueFactory and never reassigned, so one instance
 * can be shared by all the code that emits statements. The two closed enums, ArchitectureState and
 * LifecycleState, are turned into IRIs ahead of time in private maps, and the two lookup functions
 * only read those maps.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory

/** Holder for the `arch:`/`arch-vis:` vocabulary IRIs. */
class LinkedArchiVocab(vf: ValueFactory, nsCore: String, nsCoreVis: String) {

    // ── arch (core) ─────────────────────────────────────────────────────────
    val element: IRI = vf.createIRI(nsCore, "Element")
    /**
     * The two-argument createIRI joins namespace and local name exactly as given, so nsCore and
     * nsCoreVis must already end in their separator: a namespace ending in '#' plus "ModelConcept"
     * gives a clean IRI, while without it the local name runs straight into the namespace.
     */
    val modelConcept: IRI = vf.createIRI(nsCore, "ModelConcept")
    val stakeholder: IRI = vf.createIRI(nsCore, "Stakeholder")
    val conceptOwner: IRI = vf.createIRI(nsCore, "conceptOwner")

    val qualifiedRelationship: IRI = vf.createIRI(nsCore, "QualifiedRelationship")

    val diagram: IRI = vf.createIRI(nsCore, "Diagram")
    val view: IRI = vf.createIRI(nsCore, "View")
    val model: IRI = vf.createIRI(nsCore, "Model")
    val folder: IRI = vf.createIRI(nsCore, "Folder")

    /**
     * Fixed to the RDF namespace, independent of nsCore.
     */
    val rdfReifies: IRI = vf.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "reifies")

    // Assertion / containment predicates.
    val viewConformsToViewpoint: IRI = vf.createIRI(nsCore, "viewConformsToViewpoint")
    val modelConformsToMetamodel: IRI = vf.createIRI(nsCore, "modelConformsToMetamodel")
    val inModel: IRI = vf.createIRI(nsCore, "inModel")
    val inView: IRI = vf.createIRI(nsCore, "inView")

    // Architectural-state link: the object is a state concept IRI, not a literal.
    val architectureStatePredicate: IRI = vf.createIRI(nsCore, "architectureState")

    // Closed enum → state concept IRI mapping prebuilt once so emission is a table lookup.
    private val architectureStateConcepts: Map<ArchitectureState, IRI> =
        ArchitectureState.entries.associateWith { state -> vf.createIRI(state.iri(nsCore)) }

    /**
     * getValue cannot miss here, because the map was filled from every ArchitectureState entry,
     * each IRI taken whole from that entry's iri(nsCore) result.
     */
    fun architectureState(state: ArchitectureState): IRI = architectureStateConcepts.getValue(state)

    // Relationship-node endpoints. `relSource`/`relTarget` are the earlier
    // rdf:Statement-based design, superseded by `source`/`target`.
    val source: IRI = vf.createIRI(nsCore, "source")
    val target: IRI = vf.createIRI(nsCore, "target")
    @Deprecated("Superseded by `source`. The published core ontology models QualifiedRelationship " +
            "endpoints as arch:source/arch:target; relSource/relTarget was the earlier " +
            "rdf:Statement-based design and is not covered by the core SHACL shapes.",
        ReplaceWith("source"))
    /**
     * Still created at construction, so any use compiles with a deprecation warning whose
     * replacement is source.
     */
    val relSource: IRI = vf.createIRI(nsCore, "relSource")
    @Deprecated("Superseded by `target`. See `relSource`.", ReplaceWith("target"))
    val relTarget: IRI = vf.createIRI(nsCore, "relTarget")

    val hasQualifiedRelationship: IRI = vf.createIRI(nsCore, "hasQualifiedRelationship")
    val hasPart: IRI = vf.createIRI(nsCore, "hasPart")

    // Association derived-edge family.
    val association: IRI = vf.createIRI(nsCore, "Association")
    val associatedWith: IRI = vf.createIRI(nsCore, "associatedWith")
    val qualifiedAssociation: IRI = vf.createIRI(nsCore, "qualifiedAssociation")

    // DependsOn derived-edge family, distinct from Association/associatedWith.
    val dependsOnType: IRI = vf.createIRI(nsCore, "DependsOn")
    /**
     * The class and the property differ only by the capital of the local name, DependsOn versus
     * dependsOn, so they are distinct IRIs.
     */
    val dependsOn: IRI = vf.createIRI(nsCore, "dependsOn")
    val qualifiedDependsOn: IRI = vf.createIRI(nsCore, "qualifiedDependsOn")

    // ── arch-vis ────────────────────────────────────────────────────────────
    val archNode: IRI = vf.createIRI(nsCoreVis, "ArchNode")
    val node: IRI = vf.createIRI(nsCoreVis, "Node")
    val link: IRI = vf.createIRI(nsCoreVis, "Link")
    val point: IRI = vf.createIRI(nsCoreVis, "Point")
    val style: IRI = vf.createIRI(nsCoreVis, "Style")

    /**
     * The local names view, source and target repeat core ones but sit in nsCoreVis, so these
     * properties carry arch-vis-style names and yield IRIs different from view, source and target
     * above.
     */
    val archVisView: IRI = vf.createIRI(nsCoreVis, "view")
    val archElement: IRI = vf.createIRI(nsCoreVis, "archElement")
    val archRelationship: IRI = vf.createIRI(nsCoreVis, "archRelationship")
    val archVisSource: IRI = vf.createIRI(nsCoreVis, "source")
    val archVisTarget: IRI = vf.createIRI(nsCoreVis, "target")
    val boundsX: IRI = vf.createIRI(nsCoreVis, "bounds-x")
    val boundsY: IRI = vf.createIRI(nsCoreVis, "bounds-y")
    val boundsW: IRI = vf.createIRI(nsCoreVis, "bounds-w")
    val boundsH: IRI = vf.createIRI(nsCoreVis, "bounds-h")
    val points: IRI = vf.createIRI(nsCoreVis, "points")
    val pointX: IRI = vf.createIRI(nsCoreVis, "point-x")
    val pointY: IRI = vf.createIRI(nsCoreVis, "point-y")
    /**
     * The property is called stylePred because style already holds the Style class IRI.
     */
    val stylePred: IRI = vf.createIRI(nsCoreVis, "style")
    val fillColor: IRI = vf.createIRI(nsCoreVis, "fillColor")
    val lineColor: IRI = vf.createIRI(nsCoreVis, "lineColor")
    val fontName: IRI = vf.createIRI(nsCoreVis, "fontName")
    val fontSize: IRI = vf.createIRI(nsCoreVis, "fontSize")
    val fontColor: IRI = vf.createIRI(nsCoreVis, "fontColor")

    // ── external vocab ──────────────────────────────────────────────────────
    val dctIsPartOf: IRI = vf.createIRI("http://purl.org/dc/terms/isPartOf")
    /**
     * The single-argument createIRI here takes each full IRI as written.
     */
    val dctCreated: IRI = vf.createIRI("http://purl.org/dc/terms/created")
    val dctSource: IRI = vf.createIRI("http://purl.org/dc/terms/source")
    val dctCreator: IRI = vf.createIRI("http://purl.org/dc/terms/creator")

    val admsStatusPredicate: IRI = vf.createIRI(LifecycleState.ADMS_STATUS)

    // Closed enum → adms:status IRI mapping prebuilt once so emission is a table lookup.
    private val admsStatusConcepts: Map<LifecycleState, IRI> =
        LifecycleState.entries.associateWith { state -> vf.createIRI(state.admsStatus) }

    /**
     * Same total-map lookup as architectureState, keyed by LifecycleState and built from each
     * entry's admsStatus string.
     */
    fun admsStatus(state: LifecycleState): IRI = admsStatusConcepts.getValue(state)

    val schemaKeywords: IRI = vf.createIRI("https://schema.org/keywords")
    val schemaName: IRI = vf.createIRI("https://schema.org/name")
    val schemaImage: IRI = vf.createIRI("https://schema.org/image")
    /**
     * itemListElement, ListItem, position and item are the schema.org terms for an ordered list
     * whose entries carry a numeric position.
     */
    val schemaItemListElement: IRI = vf.createIRI("https://schema.org/itemListElement")
    val schemaListItem: IRI = vf.createIRI("https://schema.org/ListItem")
    val schemaPosition: IRI = vf.createIRI("https://schema.org/position")
    val schemaItem: IRI = vf.createIRI("https://schema.org/item")
}
