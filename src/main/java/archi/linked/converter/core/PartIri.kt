/*
 * Names the parts of a thing, such as list items, styles, route points, labels and property
 * values, by appending segments to the owner's IRI. Segments are joined with '-' after a '#' and
 * with '/' otherwise. Keyed parts end in a segment that IriSegment.digest derives from a
 * length-prefixed encoding of the owner, the kind and the key, so the same inputs give the same
 * IRI. shapeOwner maps a '#'-form style, label or route IRI back to its owner.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

object PartIri {

    private val vf: ValueFactory = SimpleValueFactory.getInstance()

    fun listItem(folder: IRI, member: IRI) = part(folder, "item", member.stringValue())

    fun style(placement: IRI) = under(placement, "style")

    fun routeCell(link: IRI, index: Int) = under(link, "points", index.toString())

    fun routePoint(link: IRI, index: Int) = under(link, "point", index.toString())

    fun label(shape: IRI) = under(shape, "label")

    fun propertyValue(
        owner: IRI,
        propertyId: String?,
        name: String?,
        value: String?,
        description: String? = null,
        language: String? = null,
    ): IRI =
        part(
            owner,
            "property",
            propertyId,
            name,
            value,
            description,
            // The language is taken into the key only when there is a value.
            *listOfNotNull(value?.let { language?.trim()?.lowercase()?.ifEmpty { null } })
                .toTypedArray(),
        )

    fun propertyAmount(pair: IRI, amount: String, currency: String): IRI =
        part(pair, "value", amount, currency)

    fun part(owner: IRI, kind: String, vararg key: String?): IRI {
        // The kind must match KIND because it goes into the IRI unescaped, and it enters the
        // digest as well as the path.
        require(kind.matches(KIND)) { "A part's kind is a plain path segment, was '$kind'" }
        val digest = IriSegment.digest(encode(owner.stringValue(), kind, *key))
        return under(owner, kind, digest)
    }

    /**
     * The shape a part-like IRI is cut from, or null when the IRI is not shaped like a part.
     */
    fun shapeOwner(iri: String): String? =
        SHAPE_PART.matchEntire(iri)?.groupValues?.get(1)

    /**
     * For example, owner v#s with segments points and 3 gives v#s-points-3, while owner v/s gives
     * v/s/points/3.
     */
    private fun under(owner: IRI, vararg segments: String): IRI {
        val name = owner.stringValue()
        // After a '#' segments are joined with '-', otherwise with '/'.
        val separator = if ('#' in name) "-" else "/"
        return vf.createIRI(name + segments.joinToString("") { "$separator$it" })
    }

    /**
     * Each part is written as length:text; and a null as -;. So encode("a;b") gives 3:a;b; and
     * encode("a", "b") gives 1:a;1:b;, which keeps split keys apart.
     */
    fun encode(vararg parts: String?): String =
        buildString {
            for (p in parts) {
                if (p == null) append("-;") else append(p.length).append(':').append(p).append(';')
            }
        }

    /**
     * Matches only the '#' form. The greedy group takes the longest prefix, so v#a-label gives
     * v#a, and keyed parts such as items or properties give no match.
     */
    private val SHAPE_PART = Regex("""(.*#.*)-(?:style|label|points-[0-9]+|point-[0-9]+)""")

    private val KIND = Regex("""[A-Za-z0-9-]+""")

}
