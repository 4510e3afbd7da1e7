/*
 * Defines four disclosure levels and strips an RDF model down to one of them. apply copies the
 * input model with its prefixes. Depending on the level, it then removes appearance predicates
 * along with the blank-node or list structures they lead to, or clears the views named graphs, or
 * also deletes every View resource and the items whose schema:item points at it. Views graphs are
 * found by IRI suffix. removeClosure follows blank nodes and rdf:List spines recursively, with a
 * seen set that stops it on cycles. fromString and accepted tie the enum ids to textual input.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.BNode
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * Which parts of the graph a consumer is allowed to know existed: everything,
 * or the graph with diagram appearance, view contents or the diagrams
 * themselves withheld.
 */
enum class ViewProfile(val id: String, val description: String) {

    /** Everything: model content, diagrams and their geometry. */
    FULL("full", "Everything: model content, diagrams and their geometry."),

    /** Diagrams and what is on them, without coordinates, bendpoints or styling. */
    NO_GEOMETRY("no-geometry", "Diagrams and what is on them, without coordinates, bendpoints or styling."),

    /** Which diagrams exist, with no record of their contents. */
    NO_VIEWS("no-views", "Which diagrams exist, with no record of their contents."),

    /** The architecture only: elements, relationships, folders, provenance. */
    NO_DIAGRAMS("no-diagrams", "The architecture only: elements, relationships, folders, provenance.");

    /** True unless this is [FULL] — i.e. something is withheld. */
    val isFiltering: Boolean get() = this != FULL

    /**
     * Return a copy of [model] with this profile applied. [FULL] returns it
     * unchanged. The namespace prefixes are carried over.
     *
     * [nsCore]/[nsCoreVis] are the graph's base vocabulary.
     */
    fun apply(model: Model, nsCore: String, nsCoreVis: String): Model {
        // FULL returns the caller's model instance itself, not a copy, so changes to the result
        // would reach the input.
        if (!isFiltering) return model
        val out = LinkedHashModel(model)
        model.namespaces.forEach { out.setNamespace(it) }
        // Views graphs are looked up on the original model, before any removal.
        val viewsGraphs = viewsContextsOf(model)

        when (this) {
            FULL -> Unit

            NO_GEOMETRY -> {
                // Collect what hangs off `style` and `points`, drop the layout and
                // appearance predicates, then remove those carriers and every
                // Point/Style node together with what they lead to.
                val carriers = LinkedHashSet<Resource>()
                // Carriers are gathered first because the predicate removal below would otherwise
                // erase the only link to these nodes; a child with style _:s keeps _:s's own
                // triples until removeClosure deletes them.
                for (p in setOf(iri(nsCoreVis, "style"), iri(nsCoreVis, "points")))
                    for (st in out.filter(null, p, null)) {
                        (st.`object` as? Resource)?.let { carriers += it }
                    }
                for (p in geometryPredicates(nsCoreVis)) out.remove(null, p, null)
                carriers.forEach { removeClosure(out, it) }
                // This type sweep catches any typed Point or Style node that was not reached
                // through a carrier.
                for (t in setOf(iri(nsCoreVis, "Point"), iri(nsCoreVis, "Style")))
                    // toSet materialises the subjects before removal, so the model is not changed
                    // while its filtered view is being iterated.
                    for (s in out.filter(null, RDF.TYPE, t).subjects().toSet()) {
                        removeClosure(out, s)
                    }
            }

            // Only the views graphs are cleared, so View resources stated in other graphs remain
            // and it is still known which diagrams exist.
            NO_VIEWS -> removeContexts(out, viewsGraphs)

            NO_DIAGRAMS -> {
                removeContexts(out, viewsGraphs)
                // Views are collected after the graph clearing, so only View typings outside the
                // views graphs are found.
                val views = out.filter(null, RDF.TYPE, iri(nsCore, "View")).subjects().toSet()
                for (view in views) {
                    removeMembershipOf(out, view)
                    // Outgoing and incoming statements are both removed across all contexts,
                    // leaving no statement that names the view.
                    out.remove(view, null, null)
                    out.remove(null, null, view)
                }
            }
        }
        return out
    }

    private fun iri(ns: String, local: String): IRI = SimpleValueFactoryHolder.vf.createIRI(ns, local)

    /** The predicates that position, size, bend or dress a view graph. */
    private fun geometryPredicates(nsCoreVis: String) = setOf(
        "bounds-x", "bounds-y", "bounds-w", "bounds-h", "points",
        "point-x", "point-y",
        "style", "fillColor", "lineColor", "fontName", "fontSize", "fontColor",
        "lineWidth", "fontStyle", "gradient", "iconColor", "textAlignment", "textPosition",
    ).map { iri(nsCoreVis, it) }.toSet()

    /**
     * Remove [subject] and, transitively, everything it leads to through
     * blank-node objects or through `rdf:first`/`rdf:rest` links other than
     * `rdf:nil`. Every statement naming a removed resource goes with it.
     */
    private fun removeClosure(model: Model, subject: Resource, seen: MutableSet<Resource> = LinkedHashSet()) {
        // The seen set stops recursion on cycles and on nodes reached twice; the default set is
        // created only at the top call and shared down the recursion.
        if (!seen.add(subject)) return
        // Nested targets are collected before removal, since removing the subject's statements
        // erases these links; IRI objects are followed only through rdf:first/rdf:rest, and
        // rdf:nil is excluded so the shared list terminator is never removed.
        val nested = model.filter(subject, null, null)
            .filter { it.`object` is BNode || (it.predicate in LIST_STRUCTURE && it.`object` != RDF.NIL) }
            .mapNotNull { it.`object` as? Resource }
            .toSet()
        model.remove(subject, null, null)
        model.remove(null, null, subject)
        nested.forEach { removeClosure(model, it, seen) }
    }

    /**
     * Remove every membership statement *of* [member] — the list items that
     * place it in a view, found by their `schema:item` pointing at it.
     */
    private fun removeMembershipOf(model: Model, member: Resource) {
        val schemaItem = SimpleValueFactoryHolder.vf.createIRI("https://schema.org/item")
        for (item in model.filter(null, schemaItem, member).subjects().toSet()) {
            // Incoming statements go first, detaching the item from whatever referenced it, and
            // then its own statements are removed.
            model.remove(null, null, item)    // statements pointing at the item
            model.remove(item, null, null)       // the item's own statements
        }
    }

    /** Drop the per-document views named graphs by removing their statements. */
    private fun removeContexts(model: Model, contexts: Set<Resource>) {
        if (contexts.isEmpty()) return
        // clear(c) removes every statement in that context and leaves other graphs untouched.
        for (c in contexts) model.clear(c)
    }

    companion object {

        /** List-structure predicates: the spine of an `rdf:List`. */
        private val LIST_STRUCTURE = setOf(RDF.FIRST, RDF.REST)

        /** The accepted values, for CLI help and error messages. */
        val accepted: String get() = entries.joinToString(", ") { it.id }

        /**
         * For example '  No_Views ' becomes 'no-views': runs of spaces or underscores collapse
         * into one hyphen.
         */
        private fun normalise(raw: String): String =
            raw.trim().lowercase().replace(Regex("[\\s_]+"), "-")

        /** Parse a profile name, case/whitespace-insensitively; null if unknown. */
        fun fromString(raw: String): ViewProfile? {
            val n = normalise(raw)
            // Matching is on id only, so 'NO_VIEWS' works through normalisation but 'noviews'
            // gives null.
            return entries.firstOrNull { it.id == n }
        }

        /**
         * The views named graphs present in [model]: every context whose IRI
         * ends in `/graph/views`. This scans the graphs actually present.
         */
        fun viewsContextsOf(model: Model): Set<Resource> {
            // Matching is by suffix only, so any context ending this way counts whatever its base,
            // and the default graph's null context is skipped.
            val suffix = "/graph/views"
            return model.contexts().filterNotNull()
                .filter { it.stringValue().endsWith(suffix) }
                .toSet()
        }
    }
}
