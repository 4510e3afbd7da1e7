/*
 * Emits one example YAML model (elements, relationships and a view of nodes and links) as
 * Linked.Archi RDF through the shared emitter base: namespaces, model identity, the standard
 * folders, the semantic and views graphs, architecture state and provenance.
 */
package archi.linked.example

import archi.linked.converter.core.BaseLinkedArchiEmitter
import archi.linked.converter.core.ConversionOptions
import archi.linked.converter.core.IriMinting
import archi.linked.converter.core.LinkedArchiVocab
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS

/**
 * Turns one parsed YAML model into RDF. emit resets the base's per-model state, registers
 * namespaces, mints the graph IRIs and emits the model identity and folders. It then writes
 * elements and relationships into the semantic graph, the view's name into the model graph, and
 * its diagram, nodes and links into the views graph, ending with architecture state and
 * provenance. Every IRI is minted from a YAML id, so a relationship, node or link that names an id
 * lands on the same IRI as the thing it refers to. list tolerates an absent key, while text fails
 * on one.
 */
class ExampleEmitter : BaseLinkedArchiEmitter("example") {

    fun emit(opts: ConversionOptions, viewId: String, input: Map<*, *>): Model {
        // Runs before anything is minted, so each call starts from this model's id.
        resetState(opts.modelId)
        val mb = ModelBuilder()
        registerNamespaces(mb, opts)
        mb.setNamespace("ex", NS)
        val vocab = LinkedArchiVocab(vf, opts.nsCore, opts.nsCoreVis)
        val mint = IriMinting(vf, opts.baseIri, notationSlug, opts.modelId)
        val semantic = mint.semanticGraphIri()
        val modelGraph = mint.modelGraphIri()
        val views = mint.viewsGraphIri()
        val provenanceGraph = mint.provenanceGraphIri()
        emitModelIdentity(mb, mint, modelGraph, provenanceGraph)
        val folders = emitStandardFolders(mb, modelGraph, vocab, mint, opts.modelId)

        for (element in input.list("elements")) {
            val iri = mint.elementIri(element.text("id"))
            mb.namedGraph(semantic).subject(iri)
                .add(RDF.TYPE, vocab.element)
                .add(RDF.TYPE, vf.createIRI(opts.typeMapping.elementClassIri(element.text("type"), NS)))
                .add(vocab.schemaName, element.text("name"))
            // ModelBuilder.add keeps the current subject, so the label and the identifier attach
            // to this element.
            if (opts.emitSkosLabels) mb.add(SKOS.PREF_LABEL, labelLiteral(element.text("name"), opts.labelLanguage))
            if (opts.emitIdentifiers) mb.add(DCTERMS.IDENTIFIER, element.text("id"))
            emitFolderMember(mb, modelGraph, vocab, folders.elements, iri)
        }
        for (rel in input.list("relationships")) {
            val iri = mint.relationshipIri(rel.text("id"))
            // Source and target are minted straight from the ids, with no check that the input
            // declares those elements.
            val source = mint.elementIri(rel.text("source"))
            val target = mint.elementIri(rel.text("target"))
            mb.namedGraph(semantic).subject(iri)
                .add(RDF.TYPE, vocab.qualifiedRelationship)
                .add(RDF.TYPE, vf.createIRI(opts.typeMapping.relationshipClassIri(rel.text("type"), NS)))
                .add(vocab.source, source)
                .add(vocab.target, target)
            if (opts.emitDirectRelTriples) {
                // A mapped predicate wins; otherwise the predicate is NS plus the type with its
                // first letter lowered, so Serving gives NS plus serving.
                val predicate = opts.typeMapping.predicateIri(rel.text("type"))
                    ?: (NS + rel.text("type").replaceFirstChar { it.lowercaseChar() })
                // Adds the plain source-to-target triple alongside the qualified relationship.
                mb.namedGraph(semantic).subject(source).add(vf.createIRI(predicate), target)
            }
            emitFolderMember(mb, modelGraph, vocab, folders.relationships, iri)
        }

        // The view key is required, and its value must be a mapping or the cast throws.
        val view = input["view"] as Map<*, *>
        // The view IRI uses the id the command settled, not any id inside the YAML.
        val viewIri = mint.viewIri(viewId)
        mb.namedGraph(modelGraph).subject(viewIri).add(RDF.TYPE, vocab.view).add(vocab.schemaName, view.text("name"))
        mb.namedGraph(views).subject(viewIri).add(RDF.TYPE, vocab.diagram)
        emitFolderMember(mb, modelGraph, vocab, folders.views, viewIri)
        for (node in view.list("nodes")) {
            // Node IRIs are scoped to the view IRI. The bounds are passed as the raw YAML values,
            // for ModelBuilder to turn into literals.
            mb.namedGraph(views).subject(mint.nodeIri(viewIri, node.text("id")))
                .add(RDF.TYPE, vocab.archNode)
                .add(vocab.archVisView, viewIri)
                .add(vocab.archElement, mint.elementIri(node.text("element")))
                .add(vocab.boundsX, node["x"]).add(vocab.boundsY, node["y"])
                .add(vocab.boundsW, node["w"]).add(vocab.boundsH, node["h"])
        }
        for (link in view.list("links")) {
            // A link's source and target name node ids in this view, not element ids, because they
            // are minted with nodeIri.
            mb.namedGraph(views).subject(mint.linkIri(viewIri, link.text("id")))
                .add(RDF.TYPE, vocab.link)
                .add(vocab.archVisView, viewIri)
                .add(vocab.archRelationship, mint.relationshipIri(link.text("relationship")))
                .add(vocab.archVisSource, mint.nodeIri(viewIri, link.text("source")))
                .add(vocab.archVisTarget, mint.nodeIri(viewIri, link.text("target")))
        }

        val metadata = opts.metadata
        emitArchitectureState(mb, semantic, vocab, mint.modelIri(), viewIri, metadata?.architectureState, metadata?.modelArchitectureState)
        emitProvenance(
            mb, provenanceGraph, opts.baseIri, mint.modelIri(), vocab, opts.inputFile, metadata,
            viewIri = viewIri, runProvenance = opts.runProvenance, liftedGraphs = listOf(semantic),
        )
        return mb.build()
    }

    /**
     * An absent or non-list key gives an empty list, and each entry must be a mapping or the cast
     * throws.
     */
    private fun Map<*, *>.list(key: String): List<Map<*, *>> = (this[key] as? List<*>).orEmpty().map { it as Map<*, *> }

    /**
     * Any scalar is turned into text, so a numeric id becomes a string. An absent or null key
     * throws IllegalArgumentException naming the key and the map.
     */
    private fun Map<*, *>.text(key: String): String =
        requireNotNull(this[key]?.toString()) { "Missing '$key' in $this" }

    private companion object {
        /** The example's own classes and predicates, where the type mapping names none. */
        const val NS = "https://example.org/notation#"
    }
}
