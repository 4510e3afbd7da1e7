/*
 * The rules that decide what a conversion writes: output specs and formats, and the view
 * profiles that withhold parts of the graph.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OutputRulesTest {

    @Test
    fun `an output value takes format and profile tokens in either order, else the extension`() {
        // Tokens after the path are read in any order and any case, and the underscore in
        // no_diagrams matches the hyphen used elsewhere.
        assertEquals(
            OutputSpec(java.io.File("out/m.ttl"), OutputFormat.TURTLE, ViewProfile.NO_DIAGRAMS),
            OutputSpec.parse("out/m.ttl:no_diagrams:turtle"),
        )
        // With no format token the extension decides: .json gives JSON-LD.
        assertEquals(OutputFormat.JSONLD, OutputSpec.parse("m.json").format)
        // Colon-separated pieces that are not tokens stay in the path, so a drive letter and a
        // colon inside the file name survive.
        assertEquals("c:/x:y.nq", OutputSpec.parse("c:/x:y.nq").file.path)

        val warnings = mutableListOf<String>()
        // The default trig applies to m.ttl over its extension, while an explicit NQUADS beats
        // both the default and .trig; in both specs the format differs from the extension, and two
        // warnings are expected.
        val specs = OutputSpec.fromOptions(listOf("m.ttl", "m.trig:NQUADS:no-views"), "trig", warn = { warnings += it })
        assertEquals(listOf(OutputFormat.TRIG, OutputFormat.NQUADS), specs.map { it.format })
        assertEquals(2, warnings.size)
    }

    @Test
    fun `output values that name no file, no format or one file twice are refused`() {
        // An empty path before the token is refused even when the format is valid.
        assertThrows<IllegalArgumentException> { OutputSpec.parse(":TURTLE") }
        assertThrows<IllegalArgumentException> { OutputSpec.parse("model.out") }
        // An unknown extension passes only when a last-resort format is given.
        assertEquals(OutputFormat.NTRIPLES, OutputSpec.parse("model.out", lastResort = OutputFormat.NTRIPLES).format)
        // The same file named twice is refused even when the two formats differ.
        assertThrows<IllegalArgumentException> { OutputSpec.parseAll(listOf("m.ttl", "m.ttl:TRIG")) }
        assertThrows<IllegalArgumentException> { OutputSpec.fromOptions(listOf("m.ttl"), "yaml") }
        // No outputs and no default format leaves nothing to write and is refused.
        assertThrows<IllegalArgumentException> { OutputSpec.fromOptions(emptyList(), null) }
    }

    private val vf = SimpleValueFactory.getInstance()
    private fun m(local: String) = vf.createIRI("https://x.org/m/$local")

    /**
     * Geometry, style and the points list sit in the views graph; the view, an item pointing at
     * it, a folder holding that item and an element sit in the semantic graph.
     */
    private fun sample(): Model = Rio.parse(
        """
        @prefix arch: <https://meta.linked.archi/core#> .
        @prefix vis: <https://meta.linked.archi/core-vis#> .
        @prefix m: <https://x.org/m/> .
        <https://x.org/m/graph/views> {
            m:n1 a vis:ArchNode ; vis:view m:v ; vis:bounds-x 10 ; vis:style m:n1-style ; vis:points m:n1-points .
            m:n1-style vis:fillColor "#fff" .
            m:n1-points <http://www.w3.org/1999/02/22-rdf-syntax-ns#first> m:p0 .
            m:p0 vis:point-x 3 .
        }
        <https://x.org/m/graph/semantic> {
            m:v a arch:View .
            m:item <https://schema.org/item> m:v .
            m:folder m:has m:item .
            m:e a arch:Element .
        }
        """.trimIndent().byteInputStream(), "", RDFFormat.TRIG,
    )

    private fun profile(p: ViewProfile): Model =
        p.apply(sample(), "https://meta.linked.archi/core#", "https://meta.linked.archi/core-vis#")

    @Test
    fun `each view profile withholds its part of the graph`() {
        val full = sample()
        // FULL hands back the very same model, unchanged, whatever namespaces it is given.
        assertSame(full, ViewProfile.FULL.apply(full, "", ""))

        val noGeometry = profile(ViewProfile.NO_GEOMETRY)
        assertTrue(noGeometry.contains(m("n1"), null, m("v")))
        assertFalse(noGeometry.contains(m("n1-style"), null, null))
        assertFalse(noGeometry.contains(m("p0"), null, null))
        // n1 had five statements (type, view, bounds-x, style, points); only its type and its view
        // link remain.
        assertEquals(2, noGeometry.filter(m("n1"), null, null).size)

        val noViews = profile(ViewProfile.NO_VIEWS)
        // NO_VIEWS empties the views graph but keeps the view resource in the semantic graph.
        assertTrue(noViews.filter(null, null, null, m("graph/views")).isEmpty())
        assertTrue(noViews.contains(m("v"), null, null))

        val noDiagrams = profile(ViewProfile.NO_DIAGRAMS)
        // NO_DIAGRAMS drops the view and also the statement pointing at the item that referred to
        // it, while elements stay.
        assertFalse(noDiagrams.contains(m("v"), null, null) || noDiagrams.contains(null, null, m("item")))
        assertTrue(noDiagrams.contains(m("e"), null, null))
        // Profile names are matched after trimming and regardless of case.
        assertEquals(ViewProfile.NO_VIEWS, ViewProfile.fromString("  No_Views "))
    }
}
