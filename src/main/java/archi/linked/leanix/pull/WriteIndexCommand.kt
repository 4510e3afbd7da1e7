/*
 * Picocli command that writes a fact sheet index for an export file that already exists. picocli
 * fills the options before run(). run() then picks the index location, reads the fact sheet types
 * and the workspace name from the export, and passes them with the ids to
 * IndexWriter.writeIfAbsent. The boolean that call returns only chooses which message is printed.
 * Reading the export is best-effort, so an export that is not a JSON object still gets an index,
 * just with no types and no derived title.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File

/** `write-index`: write the fact sheet index for an export that already exists. */
@Command(
    name = "write-index",
    mixinStandardHelpOptions = true,
    description = [
        "Write the fact sheet index leanix2linkedarchi reads, for an export that already exists.",
        "",
        "The same file 'pull --write-index' produces. An existing index is left alone: it holds the",
        "model id, the lifecycle state and any extension data someone decided on, none of which can",
        "be regenerated from an export."
    ]
)
class WriteIndexCommand : Runnable {

    @Option(names = ["-e", "--export"], required = true, description = ["The export the index should point at."])
    lateinit var export: File

    @Option(names = ["-o", "--output"], description = ["Index file to write. Default: factsheet-index.yaml beside the export."])
    var output: File? = null

    @Option(names = ["--model-id"], required = true, description = ["Model id: the IRI namespace and the named graphs every fact sheet in the export lands in. Lowercase letters and digits, optionally with '-', '_' or '.'."])
    lateinit var modelId: String

    /**
     * picocli substitutes "factsheets" for ${DEFAULT-VALUE} when it prints the help text.
     */
    @Option(names = ["--view-id"], description = ["View id inside the model (default: \${DEFAULT-VALUE})."])
    var viewId: String = IndexWriter.DEFAULT_VIEW_ID

    @Option(names = ["--title"], description = ["Model title."])
    var title: String? = null

    override fun run() {
        // Fails with IllegalArgumentException before anything is read or written.
        require(export.exists()) { "Export not found: ${export.absolutePath}" }
        // absoluteFile is needed because a relative bare name like "export.json" has a null
        // parentFile; the absolute path's parent is the working directory.
        val target = output ?: File(export.absoluteFile.parentFile, "factsheet-index.yaml")

        // The fact sheet types and the workspace name are read from the export
        // itself; an export that does not parse yields neither.
        val root = runCatching {
            Gson().fromJson(export.readText(), JsonObject::class.java)
        }.getOrNull()
        // A missing array gives an empty list, and entries that are objects, arrays or nulls are
        // dropped rather than failing the run.
        val types = root?.getAsJsonArray("factSheetTypes")
            ?.mapNotNull { it.takeIf { element -> element.isJsonPrimitive }?.asString }
            ?: emptyList()
        val workspace = root?.getAsJsonObject("workspace")?.get("name")?.takeIf { it.isJsonPrimitive }?.asString

        // The title is --title if given, else "LeanIX — " plus the workspace name, else null when
        // the export has no workspace name.
        val written = IndexWriter.writeIfAbsent(
            file = target,
            exportFile = export,
            modelId = modelId,
            viewId = viewId,
            title = title ?: workspace?.let { "LeanIX — $it" },
            factSheetTypes = types
        )
        println(if (written) "Wrote ${target.path} (model id '$modelId')" else "${target.path} already exists and was left alone.")
    }
}
