/*
 * The rules around a conversion: the type mapping it reads, the structural verification of what
 * it wrote, the commit and succession it records as provenance, the assets it downloads and the
 * SHACL outcome of validating it.
 */
package archi.linked.converter.core

import archi.linked.converter.core.validation.AssetStore
import archi.linked.converter.core.validation.RdfInput
import archi.linked.converter.core.validation.ShaclValidator
import archi.linked.converter.core.validation.ShapeCoverage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.DCTERMS
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Six tests, each building its input in memory, in the temporary directory or on a local HTTP
 * server, and asserting only the outcome a caller sees. They cover type-mapping parsing,
 * structural verification and the narrower own-contract report, the successor triple in
 * provenance, refusal to cache a truncated download, the order in which commit sources are
 * detected, and SHACL conformance with deactivation, coverage and RDFS reasoning. None of the
 * tests depends on another.
 */
class ConversionRulesTest {

    /**
     * JUnit gives each test a fresh directory.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a type mapping reads each table on its own, trimmed and without blanks`() {
        // Each table exercises one rule: a padded value, a blank value, a list where a map
        // belongs, a bare scalar and a list with a blank entry.
        val file = File(dir, "mapping.yaml").apply {
            writeText(
                """
                elements:
                  local_concept: " ex:LocalConcept "
                  blank: ""
                predicates: [not, a, map]
                object-properties: single
                spec-literals: [a, " ", b]
                metadata-predicates:
                  name: schema:name
                """.trimIndent(),
            )
        }
        val mapping = TypeMapping.loadOrEmpty(file)
        // The mapped value is trimmed of its padding.
        assertEquals("ex:LocalConcept", mapping.elementClassIri("local_concept", "https://ns#"))
        // An unmapped type falls back to the namespace plus the capitalized type.
        assertEquals("https://ns#BusinessActor", mapping.elementClassIri("businessActor", "https://ns#"))
        // A blank value counts as no mapping.
        assertNull(mapping.elementClassIriOrNull("blank"))
        // A predicates table given as a list yields no entries but does not reject the other
        // tables.
        assertNull(mapping.predicateIri("not"))
        // A single scalar is still read as an object property.
        assertTrue(mapping.isObjectProperty("single"))
        // The blank entry is dropped, leaving the two real ones.
        assertEquals(setOf("a", "b"), mapping.specLiterals)
        assertEquals("schema:name", mapping.metadataPredicateIri("name", "rdfs:label"))

        // A root that is not a map yields the EMPTY instance itself, not a copy.
        assertSame(TypeMapping.EMPTY, TypeMapping.loadOrEmpty(file.apply { writeText("- a list") }))
        // A missing file throws rather than falling back to EMPTY.
        assertThrows<IllegalArgumentException> { TypeMapping.loadOrEmpty(File(dir, "missing.yaml")) }
    }

    private fun turtle(text: String) = Rio.parse(text.byteInputStream(), "", RDFFormat.TURTLE)

    @Test
    fun `verification finds each structural gap, and the own contract leaves generated IRIs and diagrams out`() {
        // Each subject plants one gap: a relationship with two sources and no target, a node
        // without a view, a link without a target, a generated IRI and a diagram without nodes.
        val model = turtle(
            """
            @prefix arch: <https://meta.linked.archi/core#> .
            @prefix vis: <https://meta.linked.archi/core-vis#> .
            @prefix ex: <https://x.org/> .
            ex:r a arch:QualifiedRelationship ; arch:source ex:a, ex:b .
            ex:n a vis:ArchNode .
            ex:l a vis:Link ; vis:source ex:n .
            ex:_gen_1 a arch:Element .
            ex:d a arch:Diagram .
            ex:e ex:p [] .
            """.trimIndent(),
        )
        val result = ConversionVerifier.verify(model)
        assertFalse(result.passed)
        // Five issues are matched by their exact text and one by its prefix; the seventh is only
        // counted.
        assertEquals(7, result.issues.size)
        assertTrue(result.issues.containsAll(listOf(
            "Relationship r missing arch:target", "ArchNode n missing archvis:view",
            "Link l missing archvis:target", "Generated IRI found: https://x.org/_gen_1", "Diagram d has no view nodes",
        )))
        assertTrue(result.issues.any { it.startsWith("Relationship r has 2 arch:source values") })
        val warnings = mutableListOf<String>()
        // Leaving out the generated-IRI and diagram issues turns 7 into 5, and one warning reaches
        // the callback.
        assertEquals(5, ConversionVerifier.reportOwnContract(model, "x.yaml") { warnings += it }.size)
        assertEquals(1, warnings.size)
        // A model with none of the checked types passes.
        assertTrue(ConversionVerifier.verify(turtle("<https://x.org/a> a <https://x.org/C> .")).passed)
    }

    @Test
    fun `provenance states a successor even without model metadata`() {
        val vf = SimpleValueFactory.getInstance()
        val graph = vf.createIRI("https://x.org/graph/provenance")
        val retired = vf.createIRI("https://x.org/m1")
        val successor = vf.createIRI("https://x.org/m2")
        // An anonymous subclass calls emitProvenance directly, with no model metadata and only a
        // successor.
        val emitter = object : BaseLinkedArchiEmitter("x") {
            fun provenance() = ModelBuilder().also {
                val vocab = LinkedArchiVocab(vf, "https://x.org/core#", "https://x.org/vis#")
                emitProvenance(it, graph, "https://x.org/", retired, vocab, File("m.yaml"), successorIri = successor)
            }.build()
        }
        assertTrue(emitter.provenance().contains(retired, DCTERMS.IS_REPLACED_BY, successor, graph))
    }

    @Test
    fun `an asset download cut short is not cached`() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/core.ttl") { exchange ->
            exchange.sendResponseHeaders(200, 1000)
            exchange.responseBody.apply { write("@prefix ex: <https://x.org/> .".toByteArray()); flush() }
            throw IOException("connection dropped")
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/core.ttl"
            // Online, the truncation surfaces as an IOException.
            assertThrows<IOException> { AssetStore(dir, "x").resolve(url).open() }
            // A second, offline store over the same directory finds nothing to serve, which shows
            // the partial body was never cached.
            assertThrows<IllegalArgumentException> { AssetStore(dir, "x", offline = true).resolve(url).open() }
        } finally {
            server.stop(0)
        }
    }

    /**
     * Answers every git invocation with null.
     */
    private val noGit: (File, Array<String>) -> String? = { _, _ -> null }

    @Test
    fun `the source commit comes from GitLab, then git, then GitHub Actions`() {
        // With both GitLab and GitHub variables set, the GitLab ones win and GITHUB_SHA is
        // ignored.
        val gitlab = GitProvenance.detect(
            File("m.yaml"),
            mapOf(
                "CI_COMMIT_SHA" to "abc", "CI_PROJECT_URL" to "https://gitlab.example/g/p/",
                "CI_COMMIT_AUTHOR" to "Ann <ann@x.org>", "CI_PROJECT_DIR" to "/r", "GITHUB_SHA" to "zzz",
            ),
            noGit,
        )!!
        // The trailing slash of the project URL is not doubled: .../g/p/ plus abc gives
        // .../g/p/-/commit/abc.
        assertEquals("https://gitlab.example/g/p/-/commit/abc", gitlab.commitUrl)
        assertEquals("https://gitlab.example/g/p/-/blob/abc/", gitlab.blobBaseUrl)
        // The "Name <email>" author value is split into a name and an address.
        assertEquals(listOf("Ann", "ann@x.org", "/r"), listOf(gitlab.authorName, gitlab.authorEmail, gitlab.repoRoot))

        val actions = mapOf(
            "GITHUB_ACTIONS" to "true", "GITHUB_SERVER_URL" to "https://github.com/",
            "GITHUB_REPOSITORY" to "o/r", "GITHUB_SHA" to "def", "GITHUB_RUN_ID" to "7", "GITHUB_WORKSPACE" to "/w",
        )
        val github = GitProvenance.detect(File("m.yaml"), actions, noGit)!!
        assertEquals("https://github.com/o/r/commit/def", github.commitUrl)
        assertEquals("/w", github.repoRoot)
        assertEquals("https://github.com/o/r/actions/runs/7", GitProvenance.jobUrl(actions))

        // When git answers rev-parse, its sha wins over GITHUB_SHA and no commit URL is built.
        val local = GitProvenance.detect(File("m.yaml"), actions) { _, args -> if (args[0] == "rev-parse") "123" else null }!!
        assertEquals("123", local.sha)
        assertNull(local.commitUrl)
        // With the Actions flag removed and no answer from git, nothing is detected.
        assertNull(GitProvenance.detect(File("m.yaml"), actions - "GITHUB_ACTIONS", noGit))
        // CI_JOB_URL wins over the URL built from the run id.
        assertEquals("https://ci/job/1", GitProvenance.jobUrl(actions + ("CI_JOB_URL" to "https://ci/job/1")))
    }

    /**
     * The supplier returns a fresh stream each time the input is opened.
     */
    private fun input(text: String) = RdfInput("test", RDFFormat.TURTLE) { text.byteInputStream() }

    @Test
    fun `SHACL validation reports violations, honours deactivated shapes and measures coverage`() {
        val shapes = input(
            """
            @prefix sh: <http://www.w3.org/ns/shacl#> .
            @prefix ex: <https://x.org/> .
            ex:PersonShape a sh:NodeShape ; sh:targetClass ex:Person ; sh:property [ sh:path ex:name ; sh:minCount 1 ] .
            ex:OrgShape a sh:NodeShape ; sh:targetClass ex:Org ; sh:property [ sh:path ex:name ; sh:minCount 1 ] .
            """.trimIndent(),
        )
        val person = input("<https://x.org/p> a <https://x.org/Person> .")
        val failed = ShaclValidator.validate(person, listOf(shapes))
        assertFalse(failed.conforms)
        assertTrue(failed.report!!.isNotEmpty())
        // With two shapes and one instance of a targeted class, the coverage equals
        // ShapeCoverage(2, 1).
        assertEquals(ShapeCoverage(2, 1), failed.coverage)
        val deactivated = ShaclValidator.validate(
            person, listOf(shapes),
            deactivatedShapes = listOf(SimpleValueFactory.getInstance().createIRI("https://x.org/PersonShape")),
        )
        // Once PersonShape is deactivated, the data conforms and the coverage is vacuous.
        assertTrue(deactivated.conforms && deactivated.coverage.vacuous)

        val student = input("<https://x.org/s> a <https://x.org/Student> .")
        val ontology = input("<https://x.org/Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <https://x.org/Person> .")
        // With reasoning on by default, Student inherits Person's shape and fails; with reasoning
        // off, no shape targets it, so it conforms.
        assertFalse(ShaclValidator.validate(student, listOf(shapes), listOf(ontology)).conforms)
        assertTrue(ShaclValidator.validate(student, listOf(shapes), listOf(ontology), rdfsReasoning = false).conforms)
        // Validating against no shapes at all is refused.
        assertThrows<IllegalArgumentException> { ShaclValidator.validate(person, emptyList()) }
    }
}
