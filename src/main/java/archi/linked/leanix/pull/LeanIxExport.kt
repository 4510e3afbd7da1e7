/*
 * Holds one export as a tree of plain records: workspace details, the fact sheet type names, and
 * per fact sheet its lifecycle phases, tags, subscriptions, string fields and relations. writeTo
 * turns the whole tree into JSON with one shared pretty-printing Gson and writes it as a UTF-8
 * file.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

/**
 * In-memory form of the LeanIX export document, written to disk as
 * pretty-printed JSON.
 */
data class LeanIxExport(
    val leanixExport: String = FORMAT_VERSION,
    val exportedAt: String,
    val workspace: Workspace,
    val factSheetTypes: List<String>,
    val factSheets: List<FactSheetRecord>
) {

    fun writeTo(file: File) {
        // Creates any missing parent directories; a bare file name has no parent, so nothing is
        // created.
        file.parentFile?.mkdirs()
        // writeText replaces any existing content, and a newline is added after the JSON.
        file.writeText(GSON.toJson(this) + "\n", Charsets.UTF_8)
    }

    data class Workspace(val name: String, val url: String)

    data class FactSheetRecord(
        val id: String,
        val type: String,
        val subType: String? = null,
        val name: String?,
        val displayName: String?,
        val description: String?,
        val status: String?,
        val createdAt: String?,
        val updatedAt: String?,
        val completion: Double? = null,
        val lifecycle: Lifecycle? = null,
        val tags: List<Tag> = emptyList(),
        val subscriptions: List<Subscription> = emptyList(),
        /** Field name → string value. */
        val fields: Map<String, String> = emptyMap(),
        val relations: List<Relation> = emptyList()
    )

    /** Lifecycle phases with their start dates; `current` names the current phase. */
    data class Lifecycle(val current: String?, val phases: List<Phase> = emptyList())

    data class Phase(val phase: String, val startDate: String?)

    data class Tag(val id: String?, val name: String, val group: String?)

    data class Subscription(val email: String?, val type: String?, val roles: List<String> = emptyList())

    data class Relation(
        val id: String?,
        val type: String,
        val targetId: String,
        val targetType: String?,
        val activeFrom: String? = null,
        val activeUntil: String? = null,
        val description: String? = null
    )

    companion object {
        /**
         * This is the default for leanixExport, so each export carries it unless a caller passes
         * another value.
         */
        const val FORMAT_VERSION: String = "v1"
        /**
         * Without serializeNulls, Gson leaves out null properties such as an unset subType, rather
         * than writing them as null.
         */
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    }
}
