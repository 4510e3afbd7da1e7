/*
 * Maps each supported RDF serialisation to its RDF4J format, the file extensions that imply it,
 * and whether it keeps named graphs. The companion lookups find a format from a name, a file name
 * or a bare token, and all of them return null rather than throwing when nothing matches.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.rio.RDFFormat

/**
 * The RDF serialisations the converter can write.
 *
 * [fileExtensions] is used to guess a format from an output file name when the user has
 * not named one explicitly. [keepsNamedGraphs] reports whether the format carries quad
 * (named graph) information or strips it.
 */
enum class OutputFormat(
    val rdfFormat: RDFFormat,
    val fileExtensions: List<String>,
    val keepsNamedGraphs: Boolean
) {
    TRIG(RDFFormat.TRIG, listOf("trig"), keepsNamedGraphs = true),
    TURTLE(RDFFormat.TURTLE, listOf("ttl", "turtle"), keepsNamedGraphs = false),
    /**
     * A plain ".json" file name also resolves to JSON-LD, just as ".xml" resolves to RDF/XML
     * below.
     */
    JSONLD(RDFFormat.JSONLD, listOf("jsonld", "json"), keepsNamedGraphs = true),
    RDFXML(RDFFormat.RDFXML, listOf("rdf", "xml"), keepsNamedGraphs = false),
    NTRIPLES(RDFFormat.NTRIPLES, listOf("nt"), keepsNamedGraphs = false),
    NQUADS(RDFFormat.NQUADS, listOf("nq"), keepsNamedGraphs = true);

    companion object {
        /** Parses a format by name as it appears in [OutputFormat.entries] (`TRIG`, `TURTLE`, …). */
        fun fromString(s: String): OutputFormat? = entries.firstOrNull { it.name.equals(s.trim(), ignoreCase = true) }

        /** Guesses the format from an output file name's extension, or `null` if unknown. */
        fun fromFileName(name: String): OutputFormat? {
            // Only the text after the final dot counts, and a name with no dot yields an empty
            // string. So "model.TTL" gives "ttl", while "out.d/model" gives "d/model" and matches
            // nothing.
            val ext = name.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { ext in it.fileExtensions }
        }

        /** Parses a format by name first, then by a bare extension token (`ttl`, `trig`, …). */
        fun fromToken(s: String): OutputFormat? =
            fromString(s) ?: entries.firstOrNull { s.trim().lowercase() in it.fileExtensions }
    }
}
