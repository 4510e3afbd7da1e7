/*
 * Turns ExtensionAssertion records into RDF statements in a named graph of a ModelBuilder. emit
 * maps each assertion's subject name to an IRI through the caller's function. emitOne then
 * resolves the predicate and target text through ExtensionValue and ValueResolver, using the
 * declared prefixes and nsGlobalId. Each skip or downgrade is reported through warn, prefixed by
 * the assertion's origin. The returned counts are statements actually added, so they can be lower
 * or higher than the number of assertions.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

/**
 * Writes extension assertions, resolving predicates and targets through
 * [ValueResolver].
 *
 * A dropped assertion is always reported here, through [warn].
 */
class ExtensionAssertionEmitter(
    private val prefixes: Map<String, String>,
    private val nsGlobalId: String?,
    private val warn: (String) -> Unit,
    private val vf: ValueFactory = SimpleValueFactory.getInstance(),
) {
    /**
     * Emit every assertion whose subject [subjectFor] can place.
     *
     * An assertion whose subject cannot be placed is dropped with a warning
     * rather than written against a guess.
     *
     * @return the number of statements written
     */
    fun emit(
        assertions: List<ExtensionAssertion>,
        graph: IRI,
        subjectFor: (String) -> IRI?,
        into: ModelBuilder,
    ): Int {
        var written = 0
        for (assertion in assertions) {
            val subject = subjectFor(assertion.subject)
            if (subject == null) {
                warn(
                    "${assertion.origin}: no element '${assertion.subject}' in this model, so " +
                        "<${assertion.predicate}> was not attached to anything. Check the name against the diagram."
                )
                continue
            }
            // emitOne returns 0 when the predicate cannot be resolved and 1 for a literal object.
            // It returns 2 when a link is written both ways, e.g. three assertions with one Both
            // link sum to 4.
            written += emitOne(subject, assertion, into, graph)
        }
        return written
    }

    /**
     * Emit every assertion to one subject, ignoring the subject names the
     * assertions carry.
     */
    fun emitAbout(
        assertions: List<ExtensionAssertion>,
        graph: IRI,
        subject: IRI,
        into: ModelBuilder,
    ): Int = emit(assertions, graph, { subject }, into)

    private fun emitOne(subject: IRI, assertion: ExtensionAssertion, into: ModelBuilder, graph: IRI): Int {
        var written = 0
        val raw = assertion.rawDirection
        // This warning comes first, so it is given even when the predicate later fails to resolve
        // and nothing is written.
        if (raw != null) {
            warn(
                "${assertion.origin}: direction '$raw' on <${assertion.predicate}> is not one of Forward, " +
                    "Backward, Both, None. Read as Forward."
            )
        }
        // An unresolvable predicate drops the whole assertion, because no statement can be formed
        // without a predicate IRI.
        val predicate = when (val resolved = resolve(assertion.predicate)) {
            is Resolution.AsIri -> vf.createIRI(resolved.iri)
            is Resolution.Unresolvable -> {
                warn("${assertion.origin}: skipped '${assertion.predicate}' on '${assertion.subject}' — ${resolved.reason}.")
                return 0
            }
        }
        // A literal object with a non-forward direction is written forward only, and no warning is
        // given for it.
        if (assertion.objectIsLiteral) {
            // A literal has no inverse: an object cannot be a subject.
            into.namedGraph(graph).subject(subject).add(predicate, vf.createLiteral(assertion.target))
            return 1
        }
        when (val target = resolve(assertion.target)) {
            is Resolution.AsIri -> {
                val obj = vf.createIRI(target.iri)
                // The two checks are independent. FORWARD writes only subject to object, BACKWARD
                // writes only object to subject, and a direction that passes both checks writes
                // both and counts 2.
                if (assertion.direction != LinkDirection.BACKWARD) {
                    into.namedGraph(graph).subject(subject).add(predicate, obj)
                    written++
                }
                if (assertion.direction != LinkDirection.FORWARD) {
                    into.namedGraph(graph).subject(obj).add(predicate, subject)
                    written++
                }
            }
            is Resolution.Unresolvable -> {
                warn(
                    "${assertion.origin}: '${target.raw}' on '${assertion.subject}' is not a resolvable IRI — " +
                        "${target.reason}. Kept as a literal, so it is not a link in the graph."
                )
                // The extra warning is given only when an inverse was asked for, so a plain
                // forward literal fallback produces just the first warning.
                if (assertion.direction != LinkDirection.FORWARD) {
                    warn(
                        "${assertion.origin}: only the forward triple was written for <${assertion.predicate}>: " +
                            "its target is a literal, and a literal cannot be the subject of the inverse."
                    )
                }
                // The target is kept as a forward literal of the unresolved text rather than
                // dropped, whatever the direction.
                into.namedGraph(graph).subject(subject).add(predicate, vf.createLiteral(target.raw))
                return 1
            }
        }
        return written
    }

    /**
     * An undeclared prefix is a missing map key, so ExtensionValue gets a null namespace. The flag
     * name is passed to ValueResolver together with nsGlobalId.
     */
    private fun resolve(raw: String): Resolution = ValueResolver.resolve(
        ExtensionValue.of(raw) { prefixes[it] },
        nsGlobalId,
        "--ns-global-id",
    )
}
