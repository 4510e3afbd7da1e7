/*
 * The naming rules every minted IRI follows: the minting scheme, segment encoding and bounding,
 * part IRIs, and the id and path rules of the diagrams index.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IriRulesTest {

    /**
     * One value factory serves every IRI the tests build, so expected IRIs and minted ones compare
     * as equal values.
     */
    private val vf = SimpleValueFactory.getInstance()

    @Test
    fun `minted IRIs nest element ids, keep a view id as one segment and hang shapes off the view`() {
        // The base has no trailing slash, yet the namespace below ends each of the two names with
        // one, so minting adds the separators itself.
        val mint = IriMinting(vf, "https://example.org/models", "example", "shop")
        val ns = "https://example.org/models/example/shop/"
        assertEquals(ns, mint.namespace())
        // In an element id the slash stays a path separator and only the space is percent-encoded.
        assertEquals(ns + "element/a/b%20c", mint.elementIri("a/b c").stringValue())
        val view = mint.viewIri("a/b")
        // A view id's slash becomes %2F, so "a/b" stays a single segment under view/.
        assertEquals(ns + "view/a%2Fb", view.stringValue())
        // A node hangs off its view as a fragment "node-" plus the encoded id, not as a further
        // path segment.
        assertEquals(ns + "view/a%2Fb#node-n%201", mint.nodeIri(view, "n 1").stringValue())
        assertEquals(ns + "folder/am-root", mint.folderIri("example", "shop").stringValue())
        assertEquals(ns + "decision/d1/rationale", mint.decisionRationaleIri("d1").stringValue())
        // The parent here is a node IRI that already has a fragment, and a link under it must be
        // refused.
        assertThrows<IllegalArgumentException> { mint.linkIri(mint.nodeIri(view, "n"), "l") }
        // A base with no scheme is refused when the minting is built, before any IRI is made.
        assertThrows<IllegalArgumentException> { IriMinting(vf, "example.org", "n", "m") }
    }

    @Test
    fun `segments keep plain ids, encode the rest and bound long ones by a digest of the whole`() {
        // A string that is already a valid encoded segment is kept as it is.
        assertEquals("a%20b", IriSegment.pathSegment("a%20b"))
        // Once anything needs encoding, the percent sign is escaped too: "a b%20" gives
        // "a%20b%2520", which cannot meet the segment for "a b " (a%20b%20).
        assertEquals("a%20b%2520", IriSegment.pathSegment("a b%20"))
        assertEquals("café", IriSegment.pathSegment("café"))
        val long = "x".repeat(300)
        // The 300-character prefix is shared, so the two inputs differ only in their last
        // character.
        val bounded = IriSegment.bounded(long + "_a")
        assertTrue(IriSegment.fits(bounded))
        assertFalse(IriSegment.fits(long))
        // The bounded forms still differ, so the digest is taken over the whole id and not over
        // the kept prefix.
        assertNotEquals(bounded, IriSegment.bounded(long + "_b"))
        // The bounded length is fixed: the readable budget, two more characters and the digest.
        assertEquals(IriSegment.READABLE_BUDGET + 2 + IriSegment.DIGEST_CHARS, bounded.length)
        assertTrue(IriSegment.fits(IriSegment.bounded("商品目録".repeat(80))))
    }

    @Test
    fun `part IRIs join by fragment or path and key on every part of the key`() {
        // One owner carries a fragment and one a path, so both ways of joining a part are
        // exercised.
        val shape = vf.createIRI("https://x.org/v#s")
        val link = vf.createIRI("https://x.org/v/l")
        assertEquals("https://x.org/v#s-style", PartIri.style(shape).stringValue())
        assertEquals("https://x.org/v/l/point/3", PartIri.routePoint(link, 3).stringValue())
        // A label part leads back to its shape, but a list-item part has no shape owner.
        assertEquals("https://x.org/v#s", PartIri.shapeOwner(PartIri.label(shape).stringValue()))
        assertNull(PartIri.shapeOwner(PartIri.listItem(shape, link).stringValue()))
        // Encoding the parts separately must differ from encoding them already joined by ';', so a
        // part containing ';' cannot pass for two parts.
        assertNotEquals(PartIri.encode("a;b"), PartIri.encode("a", "b"))
        // With no value the language is ignored, so both calls give the same IRI; with a value it
        // becomes part of the key.
        assertEquals(
            PartIri.propertyValue(link, "p", "n", null, language = "en"),
            PartIri.propertyValue(link, "p", "n", null),
        )
        assertNotEquals(
            PartIri.propertyValue(link, "p", "n", "v", language = "en"),
            PartIri.propertyValue(link, "p", "n", "v"),
        )
        assertThrows<IllegalArgumentException> { PartIri.part(link, "a b") }
    }

    @Test
    fun `index ids are lowercase segments and index paths meet on one normal form`() {
        // Ids are lowercase, and dots, underscores and single hyphens may join their parts.
        listOf("shop", "shop-v2.1", "a_b").forEach { assertTrue(DiagramsIndex.ID_PATTERN.matches(it), it) }
        // Refused: uppercase, a doubled or leading hyphen, a space, and the empty id.
        listOf("Shop", "a--b", "-a", "a b", "").forEach { assertFalse(DiagramsIndex.ID_PATTERN.matches(it), it) }
        // Backslashes become slashes, "./" and empty segments are dropped and the trailing slash
        // is cut, so every spelling meets on one path.
        assertEquals("diagrams/a/b.puml", DiagramsIndex.normalizePath(".\\diagrams//a/./b.puml/"))
    }
}
