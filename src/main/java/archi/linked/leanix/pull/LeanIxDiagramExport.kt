/*
 * Holds one diagram export as plain records: when it was read, the workspace it came from, the
 * bookmark type asked for, and per diagram its metadata, the fact sheet ids its state references
 * and how that state read. writeTo turns the whole tree into pretty-printed JSON, as LeanIxExport
 * does.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File

/** In-memory form of the LeanIX diagram export, written to disk as pretty-printed JSON. */
data class LeanIxDiagramExport(
    val exportedAt: String,
    val source: LeanIxExport.Workspace,
    val bookmarkType: String,
    val diagrams: List<DiagramRecord>,
) {

    fun writeTo(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(GSON.toJson(this) + "\n", Charsets.UTF_8)
    }

    data class DiagramRecord(
        val id: String,
        val name: String?,
        val description: String?,
        val type: String?,
        val diagramType: String?,
        val createdAt: String?,
        val updatedAt: String?,
        /** The diagram's page in the workspace. */
        val sourceUrl: String,
        val creator: String?,
        val predefined: Boolean?,
        val factSheetIds: List<String>,
        /** How the state read; null when the diagram carried no state. */
        val coverage: StateCoverage?,
        /** The raw state blob, kept only with --retain-state. */
        val state: JsonObject? = null,
    )

    /** What reading a diagram's state found, for the report. */
    data class StateCoverage(
        val factSheetReferences: Int,
        val recognisedKeys: List<String>,
        val unrecognisedTopLevelKeys: List<String>,
    )

    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    }
}
