/*
 * Builds the two reciprocal Dublin Core succession statements between a retired resource and its
 * successor, after working out the successor's IRI from export metadata. successorIri picks a
 * minting path by whether the metadata carries a view id, and emit turns the resulting IRI pair
 * into a small model placed in one named graph.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Recording succession. Succession is *stated*, not inferred: when the
 * export metadata names a successor, the converter mints the successor's
 * IRI deterministically, so the link can be written before the successor
 * is ever published.
 *
 * - retired  `dct:isReplacedBy`  successor
 * - successor  `dct:replaces`    retired
 */
object Succession {

    private val vf: SimpleValueFactory = SimpleValueFactory.getInstance()
    private val dctReplaces: IRI = vf.createIRI("http://purl.org/dc/terms/replaces")
    private val dctIsReplacedBy: IRI = vf.createIRI("http://purl.org/dc/terms/isReplacedBy")

    /** The successor IRI for [meta], or `null` when nothing is superseded. */
    fun successorIri(meta: ModelMetadata?, baseIri: String, notation: String): IRI? {
        // Returns null both when meta itself is null and when it names no successor, so callers
        // get one signal for nothing superseded.
        val successor = meta?.supersededBy ?: return null
        return if (meta.viewId != null) {
            // A view's successor IRI is minted under the model it belongs to.
            IriMinting(vf, baseIri, notation, meta.modelId).viewIri(successor)
        } else {
            // Here the successor id takes the slot the view branch fills with meta.modelId, so the
            // model IRI is minted from the successor itself.
            IriMinting(vf, baseIri, notation, successor).modelIri()
        }
    }

    /**
     * Emit the succession triples for one document, written into [graph].
     * No-op (empty model) when [retired] == [successor].
     */
    fun emit(graph: IRI, retired: IRI, successor: IRI): Model {
        val m = LinkedHashModel()
        if (retired == successor) return m        // nothing to say: no change
        // Both directions are written so the link can be followed from either end, and each
        // statement carries graph as its context.
        m.add(retired, dctIsReplacedBy, successor, graph)
        m.add(successor, dctReplaces, retired, graph)
        return m
    }
}
