/*
 * Keeps a file-backed queue of change notifications. append turns a raw webhook payload into a
 * Change, looking for the event, fact sheet id and fact sheet type in several payload shapes, and
 * writes it as one JSON line. read parses those lines back, and clear deletes the file. The file
 * is passed to every call, so the shared Gson instance is the object's only state. Both directions
 * read fields through string(), so a member that is absent, not a primitive, or blank after
 * trimming is treated as missing.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant

/**
 * A queue of webhook change notifications: one JSON line per notification,
 * appended in arrival order.
 */
object WebhookQueue {

    /**
     * One queued notification. Every field but [at] is null when the
     * notification did not carry it.
     */
    data class Change(
        val at: String,
        val event: String?,
        val factSheetId: String?,
        val factSheetType: String?
    )

    /**
     * Queued changes in arrival order. A missing file is an empty queue;
     * blank lines and lines that do not parse are skipped.
     */
    fun read(file: File): List<Change> {
        /**
         * Only a missing file returns early; an existing but empty file reaches the pipeline and
         * yields an empty list the same way.
         */
        if (!file.exists()) return emptyList()
        return file.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { line ->
                runCatching {
                    // A line that is valid JSON but not an object makes this throw, and
                    // runCatching turns that into a skipped line.
                    val json = gson.fromJson(line, JsonObject::class.java)
                    // A line without a usable at is still kept, with at set to an empty string
                    // rather than dropped.
                    Change(
                        at = string(json, "at").orEmpty(),
                        event = string(json, "event"),
                        factSheetId = string(json, "factSheetId"),
                        factSheetType = string(json, "factSheetType")
                    )
                }.getOrNull()
            }
    }

    /**
     * Append one notification built from the raw [payload], taking the event
     * and fact sheet fields from wherever the payload carries them.
     */
    fun append(file: File, payload: JsonObject, now: Instant = Instant.now()): Change {
        val change = Change(
            at = now.toString(),
            event = eventOf(payload),
            factSheetId = factSheetIdOf(payload),
            factSheetType = factSheetTypeOf(payload)
        )
        // Null fields are left out instead of written as JSON null; read maps an absent member
        // back to null, so the Change survives the round trip.
        val line = JsonObject().apply {
            addProperty("at", change.at)
            change.event?.let { addProperty("event", it) }
            change.factSheetId?.let { addProperty("factSheetId", it) }
            change.factSheetType?.let { addProperty("factSheetType", it) }
        }
        // Creates any missing parent directories; for a bare file name parentFile is null and
        // nothing is created.
        file.parentFile?.mkdirs()
        // Newline-terminated so the next append cannot run into this line.
        file.appendText(gson.toJson(line) + "\n", Charsets.UTF_8)
        return change
    }

    /**
     * Drop the queue by deleting its file, if it exists.
     */
    fun clear(file: File) {
        if (file.exists()) file.delete()
    }

    /**
     * The lookups are tried in order, so {"eventType":"X","event":{"type":"Y"}} yields "X", and a
     * top-level type would beat both; an event member that is a plain name, {"event":"Z"}, yields "Z".
     */
    private fun eventOf(payload: JsonObject): String? =
        string(payload, "type") ?: string(payload, "eventType")
            ?: (payload["event"] as? JsonObject)?.let { string(it, "type") } ?: string(payload, "event")

    // Accept each place in the payload where the fact sheet id may appear.
    private fun factSheetIdOf(payload: JsonObject): String? =
        string(payload, "factSheetId")
            ?: payload.getAsJsonObject("factSheet")?.let { string(it, "id") }
            ?: payload.getAsJsonObject("data")?.getAsJsonObject("factSheet")?.let { string(it, "id") }
            ?: payload.getAsJsonObject("factSheet")?.let { string(it, "factSheetId") }

    /**
     * Same precedence as the id: top level, then factSheet, then data.factSheet;
     * {"factSheet":{"type":"  "}} yields null because a blank value counts as missing.
     */
    private fun factSheetTypeOf(payload: JsonObject): String? =
        string(payload, "factSheetType")
            ?: payload.getAsJsonObject("factSheet")?.let { string(it, "type") }
            ?: payload.getAsJsonObject("data")?.getAsJsonObject("factSheet")?.let { string(it, "type") }

    /**
     * An object, array or JSON null gives null instead of throwing, while a number or boolean
     * comes back as text, so 42 becomes "42".
     */
    private fun string(json: JsonObject, member: String): String? {
        val value = json[member]?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        return value?.takeIf { it.isNotEmpty() }
    }

    private val gson = Gson()
}
