/*
 * Checks one RDF data source against SHACL shapes using a fresh in-memory repository built for
 * each call and shut down in a finally block, then returns a ValidationOutcome that also reports
 * target-class coverage. The order matters: shapes are committed before their target classes are
 * read back, and ontologies are committed before the data transaction, so the data commit sees
 * both. Only a commit failure caused by ValidationException becomes a non-conforming outcome; any
 * other repository error propagates to the caller.
 */
package archi.linked.converter.core.validation

import org.eclipse.rdf4j.common.exception.ValidationException
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.BooleanLiteral
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.RDFS
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.RepositoryConnection
import org.eclipse.rdf4j.repository.RepositoryException
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail

/**
 * Runs SHACL validation by loading the shapes graph, the ontologies (when
 * supplied) and the data graph into an in-memory RDF4J [ShaclSail], whose
 * check on transaction commit is the SHACL engine. The pipeline:
 *
 *  1. shapes are loaded into the dedicated `SHACL_SHAPE_GRAPH` context, the
 *     deactivated shapes are marked `sh:deactivated true`, and the
 *     `sh:targetClass` classes of the active shapes are collected (coverage);
 *  2. the ontologies are loaded in their own transaction into the default
 *     context;
 *  3. the data commits under `ShaclSail.TransactionSettings.
 *     ValidationApproach.Bulk`;
 *  4. a commit-time [ValidationException] yields the failure plus its standard
 *     `sh:ValidationReport` model; success closes the transaction.
 */
object ShaclValidator {

    fun validate(
        data: RdfInput,
        shapes: List<RdfInput>,
        ontologies: List<RdfInput> = listOf(),
        rdfsReasoning: Boolean = true,
        deactivatedShapes: Collection<IRI> = listOf(),
    ): ValidationOutcome {
        // An empty shapes list fails with IllegalArgumentException before any store is created.
        require(shapes.isNotEmpty()) { "At least one SHACL shapes source is required." }

        val shaclSail = ShaclSail(MemoryStore())
        // sh:targetClass inheritance via rdfs:subClassOf.
        shaclSail.setRdfsSubClassReasoning(rdfsReasoning)
        val repo = SailRepository(shaclSail)
        repo.init()
        return try {
            repo.connection.use { conn ->
                conn.begin() // shapes go into the SHACL shapes graph
                // Each shape source is opened, parsed in its own format into the shapes-graph
                // context, and closed before the next one is opened.
                shapes.forEach { s -> s.open().use { conn.add(it, "", s.format, RDF4J.SHACL_SHAPE_GRAPH) } }
                // Deactivated shape IRIs get sh:deactivated true in the same transaction as the
                // shapes, so they are already in place when the data commit is validated.
                deactivatedShapes.forEach {
                    conn.add(it, SHACL.DEACTIVATED, BooleanLiteral.TRUE, RDF4J.SHACL_SHAPE_GRAPH)
                }
                conn.commit()
                // Insertion order is kept and duplicates are dropped, so a class targeted by two
                // shapes counts only once.
                val targetClasses = LinkedHashSet<IRI>()
                // includeInferred is false, so only asserted sh:targetClass statements in the
                // shapes graph are read.
                conn.getStatements(null, SHACL.TARGET_CLASS, null, false, RDF4J.SHACL_SHAPE_GRAPH)
                    .use { res ->
                        while (res.hasNext()) {
                            val st = res.next()
                            val obj = st.`object`
                            // Literal objects are skipped, and so are shapes listed as
                            // deactivated. For example, with shape A targeting ex:Person and
                            // deactivated shape B targeting ex:Org, the set is {ex:Person}.
                            if (obj is IRI && st.subject !in deactivatedShapes) targetClasses.add(obj)
                        }
                    }
                // Ontologies in their own transaction, then the data under Bulk validation.
                if (ontologies.isNotEmpty()) {
                    conn.begin()
                    // No context is given, so ontology statements land in the default graph.
                    ontologies.forEach { o -> o.open().use { conn.add(it, "", o.format) } }
                    conn.commit()
                }
                conn.begin(ShaclSail.TransactionSettings.ValidationApproach.Bulk)
                data.open().use { conn.add(it, "", data.format) }
                // Coverage is measured before the commit, so it is still available when the commit
                // throws.
                val coverage = measureCoverage(conn, targetClasses, rdfsReasoning)
                try {
                    conn.commit()
                    ValidationOutcome(conforms = true, coverage = coverage)
                } catch (e: RepositoryException) {
                    // A validation failure arrives wrapped in a RepositoryException, so the cause
                    // decides whether a report is built.
                    val cause = e.cause
                    if (cause is ValidationException) {
                        ValidationOutcome(
                            conforms = false,
                            report = cause.validationReportAsModel(),
                            coverage = coverage,
                        )
                    } else {
                        throw e
                    }
                }
            }
        } finally {
            // Runs whether an outcome is returned or an exception escapes.
            repo.shutDown()
        }
    }

    /** Counts how many declared `sh:targetClass` classes actually have
     *  instances in the staged (uncommitted) store — a coverage heuristic for
     *  the vacuous-pass detector, not a conformance judgement. */
    private fun measureCoverage(
        conn: RepositoryConnection,
        targetClasses: Set<IRI>,
        rdfsReasoning: Boolean,
    ): ShapeCoverage {
        // An empty set gives (0, 0), which reads as noClassTargets rather than unknown.
        if (targetClasses.isEmpty()) return ShapeCoverage(0, 0)
        // With three target classes of which two have an rdf:type instance, the result is
        // ShapeCoverage(3, 2). The store infers nothing, so with RDFS reasoning an instance of a
        // subclass is found through the rdfs:subClassOf path, as the SHACL targets find it.
        val subclassInstance = conn.prepareBooleanQuery("ASK { ?s a/<${RDFS.SUBCLASSOF}>* ?cls }")
        val matched = targetClasses.count { cls ->
            conn.hasStatement(null, RDF.TYPE, cls, true) ||
                rdfsReasoning && subclassInstance.apply { setBinding("cls", cls) }.evaluate()
        }
        return ShapeCoverage(targetClasses.size, matched)
    }
}
