/*
 * Records which source claimed each shape IRI in one view. It rejects a second source on the same
 * IRI, and it rejects any pair where one IRI is the other's style, label or route part, in either
 * claim order.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

/**
 * Checks that the shapes of one view get distinct IRIs.
 *
 * A shape's parts - its style, its label, its route points - are named after the shape's IRI.
 * After a '#' the separator is '-', so a shape named `xyz` has its label at `xyz-label` and its
 * route points at `xyz-points-0`; a shape named exactly that would get the same IRI as `xyz`'s part.
 */
class ShapeRegistry {
    /**
     * Maps a shape IRI to the source that first claimed it.
     */
    private val claimed = HashMap<String, String>()
    /**
     * Maps an owner IRI to a claimed IRI shaped like one of its parts, so an owner claimed after
     * its part-like IRI is still caught.
     */
    private val partLike = HashMap<String, String>()

    fun claim(iri: IRI, source: String) {
        val id = iri.stringValue()
        val previous = claimed.putIfAbsent(id, source)
        if (previous != null) {
            // The same shape met twice is the same claim.
            require(previous == source) {
                "Two shapes of one view get one IRI, $id: '$previous' and '$source'. " +
                    "A shape is named in its view by what it shows, so a view may draw an element or a relationship once."
            }
            return
        }
        // Claiming v#a and then v#a-label throws here. Claiming v#a-label first records partLike
        // for v#a, and the later claim of v#a throws below.
        PartIri.shapeOwner(id)?.let { owner ->
            claimed[owner]?.let { ownerSource -> throw collision(id, source, owner, ownerSource) }
            partLike[owner] = id
        }
        partLike[id]?.let { part -> throw collision(part, claimed.getValue(part), id, source) }
    }

    private fun collision(part: String, partSource: String, owner: String, ownerSource: String) =
        IllegalArgumentException(
            "Shape '$partSource' gets $part, the IRI a part of shape '$ownerSource' ($owner) is named " +
                "by. After a view's '#', names are joined with '-', so a shape's id may not be another " +
                "shape's id followed by -style, -label, -points-{i} or -point-{i}."
        )
}
