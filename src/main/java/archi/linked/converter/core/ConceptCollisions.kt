/*
 * Checks that the RDF emitted for each view of one model describes every element or relationship
 * IRI in the same way. inspect is called once per view and compares each typed concept against the
 * first claim recorded for it. A differing type set, or a label that is really different text, is
 * stored as a conflict; a label that differs only in spelling is stored as a variance. Findings
 * accumulate on the instance, so requireNoCollisions and resolveLabelVariance act on every view
 * inspected before them. resolveLabelVariance edits the merged model in place.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SKOS

/**
 * Finds the ways two views name the same identity.
 *
 * Views of one model share one namespace, so a repeated id is the same element or relationship.
 * Two views that disagree about what an id is are recorded as conflicts, which
 * [requireNoCollisions] refuses; labels that are only different spellings of the same text are
 * recorded as variances, which [resolveLabelVariance] settles.
 */
internal class ConceptCollisions {

    /** The first claim on an identifier: who said it, and what it said. */
    private data class Identity(
        val label: String?,
        val types: Set<IRI>,
        val sourceFile: String
    )

    /** One concept two views labelled with different spellings of the same text. */
    private data class Variance(
        val subject: IRI,
        val kept: String, val keptFrom: String,
        val dropped: String, val droppedFrom: String
    )

    /**
     * Only the first claim per IRI is kept, so every later view is compared against that first
     * view, never against each other.
     */
    private val seen = mutableMapOf<IRI, Identity>()
    private val conflicts = mutableListOf<String>()
    private val variances = mutableListOf<Variance>()

    /**
     * Records the concepts in [emitted] and notes a conflict where [sourceFile] names one that
     * another view already named differently. Where only the spelling of the label differs, that is
     * recorded as a variance instead.
     */
    fun inspect(emitted: Model, sourceFile: String) {
        /**
         * Blank-node subjects are skipped, as are IRIs outside the element and relationship paths.
         */
        for (subject in emitted.subjects().filterIsInstance<IRI>()) {
            if (!subject.isModelConcept()) continue
            // Types are compared as sets, so order and repeats do not matter. {A} against {A, B}
            // still counts as differing types.
            val types = emitted.filter(subject, RDF.TYPE, null).objects().filterIsInstance<IRI>().toSet()
            if (types.isEmpty()) continue // a subject without a type is not a concept definition
            val label = labelOf(emitted, subject)

            // putIfAbsent returns null on the first sighting, which stores the claim and moves on.
            // On a later sighting it returns the earlier claim, and the new one is not stored.
            val previous = seen.putIfAbsent(subject, Identity(label, types, sourceFile)) ?: continue
            val typesDiffer = previous.types != types
            // Labels that are different spellings of the same name are a variance, not a conflict.
            val conflict = typesDiffer ||
                (previous.label != label && !LabelIdentity.sameLabel(previous.label, label))
            // A conflict takes precedence over a variance. When the types and labels are both
            // equal, nothing is recorded.
            when {
                conflict -> conflicts += describe(subject, previous, Identity(label, types, sourceFile))
                // kept is always the earlier view's label, so the first spelling seen wins.
                previous.label != label -> variances += Variance(
                    subject,
                    kept = previous.label!!, keptFrom = previous.sourceFile,
                    dropped = label!!, droppedFrom = sourceFile
                )
            }
        }
    }

    /**
     * A plain substring test, so the path segment may appear anywhere in the IRI.
     */
    private fun IRI.isModelConcept(): Boolean {
        val iri = stringValue()
        return "/element/" in iri || "/relationship/" in iri
    }

    /**
     * The label is only compared and reported, so `skos:prefLabel` and any predicate with the local
     * name `name` are treated as the same naming claim here, the former taking precedence.
     */
    private fun labelOf(emitted: Model, subject: IRI): String? =
        emitted.filter(subject, SKOS.PREF_LABEL, null).objects().firstOrNull()?.stringValue()
            ?: emitted.filter(subject, null, null).firstOrNull { it.predicate.localName == "name" }
                ?.`object`?.stringValue()

    /**
     * The message reads like: <iri> is claimed by two views: 'a' says Foo (BusinessActor), 'b'
     * says Bar (BusinessRole) — followed by the advice.
     */
    private fun describe(subject: IRI, first: Identity, second: Identity): String =
        buildString {
            append("<").append(subject).append("> is claimed by two views: ")
            append("'").append(first.sourceFile).append("' says ")
            append(first.label ?: "(no label)").append(" ").append(first.types.typeNames())
            append(", '").append(second.sourceFile).append("' says ")
            append(second.label ?: "(no label)").append(" ").append(second.types.typeNames())
            append(" — ").append(advice(first, second))
        }

    /**
     * A type difference selects the first advice even when the labels also differ.
     */
    private fun advice(first: Identity, second: Identity): String =
        if (first.types != second.types)
            "they disagree about what it is, so the id means two different things. Give them " +
                "distinct ids in the source files, or put the diagrams in separate models."
        else
            "the labels are different text, not a different spelling of the same text. If these " +
                "are the same thing, make the sources agree; if they are not, they need distinct " +
                "ids or separate models."

    /** The types are sorted by local name so the message is stable. */
    private fun Set<IRI>.typeNames(): String =
        map { it.localName }.sorted().joinToString("/", "(", ")")

    /**
     * True once any inspect call has recorded a variance, whether or not it has since been
     * resolved.
     */
    fun hasLabelVariance(): Boolean = variances.isNotEmpty()

    /**
     * Settles the labels on [merged], keeping the first spelling seen and warning for each one
     * dropped. Only one can be kept, because a resource can carry only one `skos:prefLabel` per
     * language.
     */
    fun resolveLabelVariance(merged: Model, warn: (String) -> Unit) {
        // For each variance, every skos:prefLabel or name statement on the subject whose text is
        // not the kept label is removed, whatever its language tag. A subject with several
        // variances is processed once for each of them and gets one warning per dropped spelling.
        for (v in variances) {
            val losers = merged.filter(v.subject, null, null)
                .filter { it.predicate == SKOS.PREF_LABEL || it.predicate.localName == "name" }
                .filter { it.`object`.stringValue() != v.kept }
            // losers is already a list built before any removal, so removing from merged does not
            // disturb the filtering.
            merged.removeAll(losers.toSet())
            warn(
                "<${v.subject}> is labelled '${v.kept}' in '${v.keptFrom}' and '${v.dropped}' " +
                "in '${v.droppedFrom}'. Both mean the same thing — the id folds case and " +
                "punctuation — so '${v.kept}' was kept and the other dropped, because a resource " +
                "can carry only one skos:prefLabel per language. Spell it the same way in both " +
                "sources to choose for yourself."
            )
        }
    }

    /**
     * Does nothing when there are no conflicts; otherwise every conflict found across all
     * inspected views is reported in one exception.
     */
    fun requireNoCollisions(modelId: String) {
        if (conflicts.isEmpty()) return
        throw IllegalArgumentException(
            "Identity collision in model '$modelId': ${conflicts.joinToString("; ")} " +
            "Views of one model share one namespace, so the same id is the same element or relationship."
        )
    }
}
