/*
 * Collects the format and naming rules the validation code shares: format lookup by name and by
 * token, file-backed RdfInput construction, the cache file naming used by AssetStore, and
 * pretty-printed Turtle output. Name-based lookup never fails and defaults to Turtle. Token lookup
 * returns null for anything unknown, so a caller can reject it.
 */
package archi.linked.converter.core.validation

import java.io.File
import java.io.OutputStream

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.rio.WriterConfig
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings

/**
 * Helpers for resolving and serialising RDF resources — format detection from
 * file names, file-backed inputs, cache-file naming for published assets, and
 * validation-report serialisation.
 */
object RdfResources {

    /** Guess the RDF serialisation format from a file or segment name. */
    fun formatForName(name: String): RDFFormat =
        when (name.substringAfterLast('.', "").lowercase()) {
            "ttl", "turtle" -> RDFFormat.TURTLE
            "nt" -> RDFFormat.NTRIPLES
            "nq" -> RDFFormat.NQUADS
            "trig" -> RDFFormat.TRIG
            "jsonld", "json" -> RDFFormat.JSONLD
            "owl", "rdf", "xml", "rdfs" -> RDFFormat.RDFXML
            else -> RDFFormat.TURTLE
        }

    /** Resolve an explicit format token (e.g. from a CLI argument) to an RDFFormat. */
    fun formatFromString(s: String): RDFFormat? =
        when (s.trim().uppercase()) {
            "TURTLE", "TTL" -> RDFFormat.TURTLE
            "NTRIPLES", "N-TRIPLES", "NT" -> RDFFormat.NTRIPLES
            "NQUADS", "N-QUADS", "NQ" -> RDFFormat.NQUADS
            "TRIG" -> RDFFormat.TRIG
            "JSONLD", "JSON-LD" -> RDFFormat.JSONLD
            "RDFXML", "RDF/XML", "RDF" -> RDFFormat.RDFXML
            else -> null
        }

    /**
     * Build an [RdfInput] backed by a local file. The file is re-opened for each
     * read so it can be consumed multiple times.
     */
    fun fromFile(file: File, format: RDFFormat? = null): RdfInput {
        // Checked at construction, so a missing path fails immediately rather than on the first
        // read.
        require(file.exists() && file.isFile) { "RDF file not found: ${file.absolutePath}" }
        // An explicit format overrides the extension. Without one, "data.json" reads as JSON-LD
        // and a name with no extension reads as Turtle.
        val resolved = format ?: formatForName(file.name)
        return RdfInput(file.name, resolved) { file.inputStream() }
    }

    /**
     * Derive a stable, filesystem-safe cache file name from a published asset
     * URL — the URL path after the host, without query or fragment, with runs
     * of characters that are unsafe in file names (including `/`) replaced by
     * `-`. Appends `.ttl` if the result has no dot so that [formatForName] can
     * always detect the serialisation format.
     *
     * Example: a URL with path `/ontology/v1.3.1/links.ttl` → `"ontology-v1.3.1-links.ttl"`.
     */
    fun cacheFileNameFor(url: String): String {
        // The text after "://" is kept, or the whole string if that is absent. Everything up to
        // the first slash, the host, is then dropped, and any query and fragment are cut. A URL
        // with only a host leaves "" and so becomes "resource".
        val segment = url
            .substringAfter("://", url)
            .substringAfter('/', "")
            .substringBefore('?')
            .substringBefore('#')
            .trim('/')
            .ifEmpty { "resource" }
        // Replace characters that are unsafe in filenames across platforms.
        val safe = segment.replace(Regex("[^A-Za-z0-9._-]+"), "-")
        // Example: a path of "a b/c" becomes "a-b-c", which has no dot and is returned as
        // "a-b-c.ttl".
        return if (safe.contains('.')) safe else "$safe.ttl"
    }

    /** Serialise a validation report [model] as Turtle text. */
    fun writeReport(model: Model, out: OutputStream) {
        // The config is attached to the writer before Rio.write runs, so PRETTY_PRINT applies to
        // the whole report.
        val wc = WriterConfig().set(BasicWriterSettings.PRETTY_PRINT, true)
        val writer = Rio.createWriter(RDFFormat.TURTLE, out)
        writer.setWriterConfig(wc)
        Rio.write(model, writer)
    }
}
