/*
 * Checks an RDF model produced by a converter for structural gaps and counts its main resource
 * types for a summary. Each check builds its class and property IRIs from caller-supplied
 * namespace strings and returns a list of readable issue strings, where an empty list means the
 * check found nothing. The checks share no state and can run in any order. verify gathers every
 * check into one pass/fail result, while checkOwnContract and reportOwnContract run a narrower set
 * and hand any findings to a caller-supplied warning callback.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.BNode
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Triple
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * Verifies the structural integrity of converted RDF* models.
 *
 * Three concerns, deliberately separated:
 *
 *  - [verify] runs every check: complete, no generated IRIs, no blank nodes.
 *  - [checkOwnContract] is the subset of that contract a converter can
 *    **actually satisfy** — missing endpoints, incomplete view nodes and
 *    links, and blank nodes only, never `_gen_` IRIs.
 *  - [reportOwnContract] runs that subset and warns when it finds something.
 */
object ConversionVerifier {

    /**
     * One shared factory builds the namespace-plus-local-name IRIs every check and the counter
     * filter on.
     */
    private val vf = SimpleValueFactory.getInstance()

    /**
     * Comprehensive verification of converted model.
     */
    data class VerificationResult(
        val passed: Boolean,
        val issues: List<String>
    ) {
        // The two factories keep passed consistent with issues: pass always carries an empty list
        // and fail carries the findings given.
        companion object {
            fun pass() = VerificationResult(true, emptyList())
            fun fail(issues: List<String>) = VerificationResult(false, issues)
        }
    }

    /**
     * Verify all structural integrity checks on the model.
     */
    fun verify(
        model: Model,
        nsCore: String = "https://meta.linked.archi/core#",
        nsCoreVis: String = "https://meta.linked.archi/core-vis#"
    ): VerificationResult {
        // Findings are appended in call order, so a report lists endpoint problems first and
        // blank-node problems last.
        val issues = mutableListOf<String>()

        issues += checkRelationshipsHaveEndpoints(model, nsCore)
        issues += checkViewNodesHaveView(model, nsCoreVis)
        issues += checkViewLinksHaveSourceTarget(model, nsCoreVis)
        issues += checkNoGeneratedIris(model)
        issues += checkAllDiagramsHaveNodes(model, nsCore, nsCoreVis)
        issues += checkNoBlankNodes(model)

        // Passing depends only on whether any check produced a string, so one finding from any
        // check fails the whole model.
        return if (issues.isEmpty()) {
            VerificationResult.pass()
        } else {
            VerificationResult.fail(issues)
        }
    }

    /**
     * The contract a converter must hold on its own output: every relationship
     * has its endpoints, every view node and link is complete, and nothing is a
     * blank node.
     *
     * This is the subset of [verify] without the `_gen_` IRI and diagram
     * checks.
     */
    fun checkOwnContract(
        model: Model,
        nsCore: String = "https://meta.linked.archi/core#",
        nsCoreVis: String = "https://meta.linked.archi/core-vis#"
    ): List<String> =
        checkRelationshipsHaveEndpoints(model, nsCore) +
            checkViewNodesHaveView(model, nsCoreVis) +
            checkViewLinksHaveSourceTarget(model, nsCoreVis) +
            checkNoBlankNodes(model)

    /**
     * Runs [checkOwnContract] and, if it finds anything, passes a single
     * warning to [warn] listing the first findings and the total count.
     */
    fun reportOwnContract(
        model: Model,
        sourceDescription: String,
        nsCore: String = "https://meta.linked.archi/core#",
        nsCoreVis: String = "https://meta.linked.archi/core-vis#",
        warn: (String) -> Unit
    ): List<String> {
        // The findings are returned whether or not a warning is raised, so callers can act on them
        // as well as log them.
        val issues = checkOwnContract(model, nsCore, nsCoreVis)
        if (issues.isNotEmpty()) {
            // At most one warning is raised. For example, 13 findings give "... produced 13
            // structurally incomplete resource(s) ..." followed by the first 10 joined by "; " and
            // " (and 3 more)". Exactly 10 findings get no suffix.
            warn(
                "$sourceDescription produced ${issues.size} structurally incomplete " +
                    "resource(s) — this is a converter defect, please report it: " +
                    issues.take(MAX_REPORTED).joinToString("; ") +
                    if (issues.size > MAX_REPORTED) " (and ${issues.size - MAX_REPORTED} more)" else ""
            )
        }
        return issues
    }

    // =========================================================================
    // Individual checks
    // =========================================================================

    fun checkRelationshipsHaveEndpoints(model: Model, nsCore: String): List<String> {
        val qualRel = vf.createIRI(nsCore, "QualifiedRelationship")
        val source = vf.createIRI(nsCore, "source")
        val target = vf.createIRI(nsCore, "target")
        val issues = mutableListOf<String>()

        // subjects() yields each typed resource once. Non-IRI subjects are skipped here because
        // checkNoBlankNodes reports them.
        for (rel in model.filter(null, RDF.TYPE, qualRel).subjects()) {
            if (rel !is IRI) continue
            // objects() is a set of distinct values, so a count above one means genuinely
            // different endpoints, not a repeated statement.
            val sources = model.filter(rel, source, null).objects()
            val targets = model.filter(rel, target, null).objects()
            // A relationship with neither endpoint produces two separate findings.
            if (sources.isEmpty()) issues += "Relationship ${rel.localName} missing arch:source"
            if (targets.isEmpty()) issues += "Relationship ${rel.localName} missing arch:target"

            // An arch:QualifiedRelationship is identified by its IRI, so more
            // than one endpoint means two relationships share one IRI.
            if (sources.size > 1)
                issues += "Relationship ${rel.localName} has ${sources.size} arch:source values " +
                    "(${sources.joinToString(", ") { it.shortName() }}) — two relationships were " +
                    "minted onto one IRI, so its local id does not tell them apart"
            if (targets.size > 1)
                issues += "Relationship ${rel.localName} has ${targets.size} arch:target values " +
                    "(${targets.joinToString(", ") { it.shortName() }}) — two relationships were " +
                    "minted onto one IRI, so its local id does not tell them apart"
        }
        return issues
    }

    /**
     * Uses the local name for IRIs and falls back to the full string value for literals and blank
     * nodes.
     */
    private fun Value.shortName(): String = (this as? IRI)?.localName ?: stringValue()

    fun checkViewNodesHaveView(model: Model, nsCoreVis: String): List<String> {
        val archNode = vf.createIRI(nsCoreVis, "ArchNode")
        val archVisView = vf.createIRI(nsCoreVis, "view")
        val issues = mutableListOf<String>()

        for (node in model.filter(null, RDF.TYPE, archNode).subjects()) {
            if (node !is IRI) continue
            // A null object matches any value, so one or more archvis:view statements satisfy the
            // check. The number of views is not inspected.
            val hasView = model.contains(node, archVisView, null)
            if (!hasView) issues += "ArchNode ${node.localName} missing archvis:view"
        }
        return issues
    }

    fun checkViewLinksHaveSourceTarget(model: Model, nsCoreVis: String): List<String> {
        val archLink = vf.createIRI(nsCoreVis, "Link")
        val archVisSource = vf.createIRI(nsCoreVis, "source")
        val archVisTarget = vf.createIRI(nsCoreVis, "target")
        val issues = mutableListOf<String>()

        // Source and target are tested independently, so a link missing both yields two findings.
        for (link in model.filter(null, RDF.TYPE, archLink).subjects()) {
            if (link !is IRI) continue
            val hasSrc = model.contains(link, archVisSource, null)
            val hasTgt = model.contains(link, archVisTarget, null)
            if (!hasSrc) issues += "Link ${link.localName} missing archvis:source"
            if (!hasTgt) issues += "Link ${link.localName} missing archvis:target"
        }
        return issues
    }

    fun checkNoGeneratedIris(model: Model): List<String> {
        // Scans distinct IRI subjects for the substring and keeps at most ten, so the returned
        // list never exceeds ten entries however many match.
        val bad = model.subjects()
            .filterIsInstance<IRI>()
            .filter { it.stringValue().contains("_gen_") }
            .take(10)

        // Each kept IRI becomes one finding that quotes its full string value.
        return if (bad.isEmpty()) emptyList()
        else bad.map { "Generated IRI found: ${it.stringValue()}" }
    }

    /**
     * Every resource the artefact names must be an IRI.
     *
     * A blank node cannot be referenced from elsewhere, and it is the one kind
     * of node [checkRelationshipsHaveEndpoints] cannot catch. Subjects, objects
     * and contexts are checked, including inside triple terms.
     */
    fun checkNoBlankNodes(model: Model): List<String> =
        model.asSequence()
            .filter { isBlankNode(it.subject) || isBlankNode(it.`object`) || isBlankNode(it.context) }
            .take(10)
            .map { "blank node in ${it.subject} ${it.predicate} ${it.`object`} — every node needs an IRI" }
            .toList()

    /**
     * Every presented model must have view nodes.
     * Schema-only models (no diagrams) are allowed to have zero diagrams.
     */
    fun checkAllDiagramsHaveNodes(
        model: Model,
        nsCore: String,
        nsCoreVis: String
    ): List<String> {
        // A diagram counts as populated when some statement points at it through archvis:view. A
        // model with no diagram resources produces no findings here.
        val diagram = vf.createIRI(nsCore, "Diagram")
        val archVisView = vf.createIRI(nsCoreVis, "view")
        val issues = mutableListOf<String>()

        for (d in model.filter(null, RDF.TYPE, diagram).subjects()) {
            if (d !is IRI) continue
            // The diagram sits in object position, so any subject linked to it this way counts,
            // and the subject's type is not checked.
            val hasNodes = model.contains(null, archVisView, d)
            if (!hasNodes) issues += "Diagram ${d.localName} has no view nodes"
        }
        return issues
    }

    // =========================================================================
    // Entity counting for summary
    // =========================================================================

    data class EntityCounts(
        val elements: Int,
        val relationships: Int,
        val diagrams: Int,
        val folders: Int,
        val viewNodes: Int,
        val viewLinks: Int,
        val totalTriples: Int
    )

    /**
     * Each count is the number of distinct subjects typed with that class, blank-node subjects
     * included. A resource carrying two of these types is counted under both. totalTriples is the
     * model's statement count across all contexts.
     */
    fun countEntities(
        model: Model,
        nsCore: String,
        nsCoreVis: String
    ): EntityCounts {
        val element = vf.createIRI(nsCore, "Element")
        val qualRel = vf.createIRI(nsCore, "QualifiedRelationship")
        val diagram = vf.createIRI(nsCore, "Diagram")
        val folder = vf.createIRI(nsCore, "Folder")
        val archNode = vf.createIRI(nsCoreVis, "ArchNode")
        val link = vf.createIRI(nsCoreVis, "Link")

        return EntityCounts(
            elements = model.filter(null, RDF.TYPE, element).subjects().size,
            relationships = model.filter(null, RDF.TYPE, qualRel).subjects().size,
            diagrams = model.filter(null, RDF.TYPE, diagram).subjects().size,
            folders = model.filter(null, RDF.TYPE, folder).subjects().size,
            viewNodes = model.filter(null, RDF.TYPE, archNode).subjects().size,
            viewLinks = model.filter(null, RDF.TYPE, link).subjects().size,
            totalTriples = model.size
        )
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    // The context of a statement may be null (default graph).
    private fun isBlankNode(v: Value?): Boolean = when (v) {
        is BNode -> true
        is Triple -> isBlankNode(v.subject) || isBlankNode(v.`object`)
        else -> false
    }

    /**
     * Bound the report. The count is always given in full; only the listed
     * findings are limited.
     */
    private const val MAX_REPORTED = 10
}
