/*
 * Builds the RDF statements that identify a model graph. namespace produces two VANN quads in the
 * model graph: the namespace URI and the fixed prefix. statements adds the IdentityAliases output
 * for the provenance graph, from explicit IRIs or from an IriMinting source.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Derives the VANN-described statements that give each model graph its identity.
 *
 * VANN's `preferredNamespaceUri` / `preferredNamespacePrefix` (http://purl.org/vocab/vann/)
 * record the model's identifier namespace and prefix inside the graph.
 *
 * [statements] is the single place these are minted.
 */
object ModelIdentity {

    /** The preferred prefix recorded for the model namespace. */
    const val PREFIX = "m"

    const val VANN = "http://purl.org/vocab/vann/"

    /**
     * Both predicate IRIs are built once from the VANN base plus a local name, so vannUri is the
     * base followed by preferredNamespaceUri.
     */
    private val vf = SimpleValueFactory.getInstance()
    private val vannUri: IRI = vf.createIRI(VANN, "preferredNamespaceUri")
    private val vannPrefix: IRI = vf.createIRI(VANN, "preferredNamespacePrefix")

    /**
     * The VANN description of [namespace] for the model at [model], written into [modelGraph].
     *
     * [namespace] is written as a literal value.
     */
    fun namespace(model: IRI, namespace: String, modelGraph: IRI): Model {
        val m = LinkedHashModel()
        // The namespace is stored as a plain literal rather than an IRI, and both quads use
        // modelGraph as their context.
        m.add(model, vannUri, vf.createLiteral(namespace), modelGraph)
        m.add(model, vannPrefix, vf.createLiteral(PREFIX), modelGraph)
        return m
    }

    /**
     * Everything that identifies the model graph: the VANN namespace description plus the
     * aliases linking it to its legacy identifier (see [IdentityAliases]).
     */
    fun statements(
        model: IRI,
        namespace: String,
        legacy: IRI,
        modelGraph: IRI,
        provenanceGraph: IRI
    ): Model {
        // Returns the two namespace quads plus whatever IdentityAliases.emit gives for
        // provenanceGraph. Because an RDF4J Model is a set, duplicate statements collapse into
        // one.
        val m = namespace(model, namespace, modelGraph)
        m.addAll(IdentityAliases.emit(provenanceGraph, model, legacy))
        return m
    }

    /** Convenience form that takes the model identity from [mint]. */
    fun statements(mint: IriMinting, modelGraph: IRI, provenanceGraph: IRI): Model =
        statements(mint.modelIri(), mint.namespace(), mint.legacyModelIri(), modelGraph, provenanceGraph)
}
