package archi.linked.converter.core.validation

import java.io.InputStream

import org.eclipse.rdf4j.rio.RDFFormat

/**
 * A re-readable RDF source. [open] is called once per read so the same source
 * can be read into multiple models without exhausting a one-shot stream.
 */
data class RdfInput(
    val label: String,
    val format: RDFFormat,
    val open: () -> InputStream
)
