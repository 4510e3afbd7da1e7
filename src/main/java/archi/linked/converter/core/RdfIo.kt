/*
 * Serialises RDF4J models with Rio using one fixed set of writer settings, sending namespaces
 * first and then statements graph by graph. The file overload creates missing parent folders and
 * closes its stream itself. writeAll derives one model per distinct ViewProfile, caches it, and
 * writes each spec through the stream overload.
 */
package archi.linked.converter.core

import java.io.File
import java.io.OutputStream
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Statement
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.rio.WriterConfig
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings
import org.eclipse.rdf4j.rio.helpers.JSONLDSettings

object RdfIo {

    fun write(model: Model, output: File, format: OutputFormat, prettyPrint: Boolean = false) {
        // parentFile is null for a bare file name, and then no folder is made.
        output.parentFile?.mkdirs()
        // use closes the buffered stream even when writing throws.
        output.outputStream().buffered().use { write(model, it, format, prettyPrint) }
    }

    /**
     * Writes [model] once for each output spec, through the spec's profile, returning how many
     * statements each output carries.
     *
     * Outputs with the same profile share one derived model. [report] is called after each file
     * is written.
     */
    fun writeAll(
        model: Model,
        specs: List<OutputSpec>,
        nsCore: String = "https://meta.linked.archi/core#",
        nsCoreVis: String = "https://meta.linked.archi/core-vis#",
        prettyPrint: Boolean = false,
        report: (OutputSpec, Int) -> Unit = { _, _ -> },
    ): List<Pair<OutputSpec, Int>> {
        val done = LinkedHashMap<ViewProfile, Model>()
        return specs.map { spec ->
            val m = done.getOrPut(spec.profile) { spec.profile.apply(model, nsCore, nsCoreVis) }
            write(m, spec.file, spec.format, prettyPrint)
            report(spec, m.size)
            // The count is the derived model's size, which may differ from the input model's size.
            spec to m.size
        }
    }

    fun write(model: Model, out: OutputStream, format: OutputFormat, prettyPrint: Boolean = false) {
        // Blank nodes are not inlined, xsd:string literals are written without a datatype, and
        // single-item JSON-LD arrays are compacted; pretty printing follows the caller.
        val wc = WriterConfig()
            .set(BasicWriterSettings.PRETTY_PRINT, prettyPrint)
            .set(BasicWriterSettings.INLINE_BLANK_NODES, false)
            .set(BasicWriterSettings.XSD_STRING_TO_PLAIN_LITERAL, true)
            .set(JSONLDSettings.COMPACT_ARRAYS, true)
        Rio.createWriter(format.rdfFormat, out).apply {
            writerConfig = wc
            startRDF()
            // Namespaces are sent after startRDF and before any statement, so prefixes are
            // declared ahead of their use.
            model.namespaces.forEach { handleNamespace(it.prefix, it.name) }
            groupedByGraph(model).forEach { handleStatement(it) }
            endRDF()
        }
    }

    /**
     * Orders statements so each graph's statements are written together. Graphs keep the order in
     * which they are first met, and [groupBy] keeps the insertion order within a graph.
     */
    private fun groupedByGraph(model: Model): List<Statement> =
        model.groupBy { it.context }.values.flatten()
}
