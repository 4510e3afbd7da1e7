/*
 * Builds, on each call, a fresh model with the three alias statements that tie a superseded
 * identifier to its current one, all in the caller's named graph. The caller merges or writes the
 * returned model, and no state is shared between calls.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Emits the alias triples that let a stable-identity republish still answer
 * under the id a consumer was given before.
 *
 * - `dcterms:replaces` says the current subject supersedes the former one.
 * - `dcterms:isReplacedBy` says the former subject has been superseded. A
 *   consumer resolving the OLD identifier reads it back and follows it to the
 *   content that now holds.
 * - `owl:sameAs` links the former subject to the current one.
 */
object IdentityAliases {
    private val vf = SimpleValueFactory.getInstance()
    private val dctReplaces = vf.createIRI("http://purl.org/dc/terms/replaces")
    private val dctIsReplacedBy = vf.createIRI("http://purl.org/dc/terms/isReplacedBy")
    private val owlSameAs = vf.createIRI("http://www.w3.org/2002/07/owl#sameAs")

    /**
     * @param graph the named graph the statements are added to.
     * @param current the identity published now.
     * @param superseded the identity it replaces. Nothing is emitted when it
     *   equals [current].
     */
    fun emit(graph: IRI, current: IRI, superseded: IRI): Model {
        val model = LinkedHashModel()
        // Equal IRIs would make each triple point a subject at itself, so an unchanged identity
        // gives an empty model rather than self-referencing aliases.
        if (current == superseded) return model
        // Each add passes graph as the context, so all three statements land in that one named
        // graph.
        model.add(current, dctReplaces, superseded, graph)
        model.add(superseded, owlSameAs, current, graph)
        model.add(superseded, dctIsReplacedBy, current, graph)
        return model
    }
}
