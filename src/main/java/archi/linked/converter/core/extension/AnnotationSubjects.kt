/*
 * Maps trimmed alias names to the set of element IRIs that carry them, so that a record's subject
 * name can become one IRI. The companion builder fills the index once from element and alias
 * pairs. After that, resolve only reads the index: it returns the IRI when the set holds one
 * element, and reports and refuses when the set holds several.
 */
package archi.linked.converter.core.extension

import org.eclipse.rdf4j.model.IRI

/**
 * Resolves the subject an annotation record refers to, by name.
 *
 * A name resolves only when it names exactly one element. A name shared by
 * two elements admits no single right answer, so the annotation drops and
 * the ambiguity is reported.
 */
class AnnotationSubjects private constructor(
    private val byName: Map<String, Set<IRI>>,
) {

    val isEmpty: Boolean get() = byName.isEmpty()

    /**
     * The subject a [name] resolves to, or null.
     *
     * Refuses by [onAmbiguous] when the name is shared.
     */
    fun resolve(
        name: String,
        onAmbiguous: (String, Set<IRI>) -> Unit = { _, _ -> },
    ): IRI? {
        // Trimming the lookup matches the trimmed keys, so ' Gateway ' finds 'Gateway'. An unknown
        // name returns null without calling onAmbiguous.
        val matches = byName[name.trim()] ?: return null
        if (matches.size > 1) {
            // The callback gets the name as the caller passed it, untrimmed, together with every
            // matching IRI.
            onAmbiguous(name, matches)
            return null
        }
        return matches.first()
    }

    companion object {
        /**
         * Built from each element's IRI and its aliases. Several aliases
         * naming the same element collapse here; only two distinct elements
         * answering to one name are ambiguous, never one element under two
         * names. Blank aliases are ignored.
         */
        fun of(subjects: Iterable<Pair<IRI, List<String>>>): AnnotationSubjects {
            val byName = LinkedHashMap<String, MutableSet<IRI>>()
            for ((iri, aliases) in subjects) {
                for (alias in aliases) {
                    val s = alias.trim()
                    if (s.isEmpty()) continue
                    // The set counts a repeated alias on one element once: (X, [a, a]) gives a to
                    // {X}. (X, [a]) with (Y, [a]) gives {X, Y}, which is ambiguous.
                    byName.getOrPut(s) { mutableSetOf() }.add(iri)
                }
            }
            return AnnotationSubjects(byName)
        }
    }
}
