/*
 * Pulls diagram bookmarks from a paged REST endpoint and turns each one into a DiagramRecord. pull
 * asks the client for page after page, skips ids it has already seen, and hands each new bookmark
 * object to record. record runs DiagramStateReader over the bookmark's state blob to get fact
 * sheet ids and coverage. Warnings about reaching the page cap, a count that differs from the
 * declared total, or a diagram with no references are both logged and passed to the report
 * callback. The private JsonObject extensions read fields leniently and return null for a missing
 * or wrongly typed value instead of throwing.
 */
package archi.linked.leanix.pull

import archi.linked.leanix.pull.LeanIxDiagramExport.DiagramRecord
import archi.linked.leanix.pull.LeanIxDiagramExport.StateCoverage
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory

/**
 * Reads the diagrams a LeanIX workspace holds, as bookmarks of one `bookmarkType` per pull.
 *
 * The bookmarks are requested page by page. A short page, an empty page, a page that brings
 * nothing new, or reaching the declared `total` ends the pull. A pull that stops at the page cap,
 * or whose record count differs from the declared `total`, is logged and passed to [report].
 *
 * @param retainState keep the raw `state` blob on each record; it is dropped by default.
 */
class DiagramPull(
    private val client: PathfinderRestClient,
    private val endpoints: LeanIxEndpoints,
    private val pageSize: Int = DEFAULT_PAGE_SIZE,
    private val retainState: Boolean = false,

    private val report: (String) -> Unit = {},
) {

    private val log = LoggerFactory.getLogger(DiagramPull::class.java)

    /**
     * Read every diagram of the given type in the workspace.
     *
     * @param bookmarkType the bookmark type to request, `VISUALIZER` by default.
     */
    fun pull(bookmarkType: String = "VISUALIZER"): List<DiagramRecord> {
        val diagrams = mutableListOf<DiagramRecord>()
        // Holds the ids already turned into records. A repeated id on a later page is skipped and
        // does not count as fresh.
        val seen = mutableSetOf<String>()
        // Keeps the last total any page declared. A page without a numeric total leaves the
        // earlier value in place.
        var declaredTotal: Int? = null
        // Stays true only if the loop runs through all MAX_PAGES pages without breaking, because
        // every break clears it.
        var ranOut = true

        // Request one page after another until a page is empty, short, brings nothing new,
        // or the declared total has been read.
        for (page in 0 until MAX_PAGES) {
            // Page numbers start at 0. Size and page are converted to strings for the parameter
            // map.
            val params = mapOf(
                "bookmarkType" to bookmarkType,
                "size" to pageSize.toString(),
                "page" to page.toString(),
            )
            val data = client.get(endpoints.bookmarksUrl, params)
            declaredTotal = data.int("total") ?: declaredTotal

            val entries = records(data)
            // An empty page ends the pull normally and does not count as reaching the cap.
            if (entries.isEmpty()) {
                ranOut = false
                break
            }

            var fresh = 0
            for (entry in entries) {
                // Entries that are not objects, or that lack a non-blank id, are skipped silently
                // and are not counted as fresh.
                val s = entry.objectOrNull() ?: continue
                val id = s.string("id") ?: continue
                if (seen.add(id)) {
                    diagrams += record(s, id)
                    fresh++
                }
            }
            log.info("Fetched {} bookmark(s) of type {} (page {}), {} new", entries.size(), bookmarkType, page, fresh)

            // Example: with pageSize 100 and a total of 250, pages 0 and 1 each bring 100 new
            // records and page 2 brings 50. That page is short, so the loop stops with 250
            // records. A page made only of repeated ids gives fresh 0 and also stops the loop,
            // which catches an endpoint that returns the same page again and again.
            if (fresh == 0 || declaredTotal?.let { diagrams.size >= it } == true || entries.size() < pageSize) {
                ranOut = false
                break
            }
        }
        if (ranOut) {
            val msg = "Stopped after $MAX_PAGES pages of bookmarks with ${diagrams.size} record(s). " +
                "Either the workspace holds more diagrams than this tool expects, or the endpoint is " +
                "ignoring the page parameter. Raise --page-size to fetch more per request."
            log.warn(msg)
            report(msg)
        }

        // The declared total is only compared against, never sent.
        declaredTotal?.let { expected ->
            if (diagrams.size != expected) {
                // Fires whether more or fewer records were read than declared. For example, a
                // total of 250 with 240 read gives this warning.
                val msg = "LeanIX reported $expected bookmark(s) of type $bookmarkType but " +
                    "${diagrams.size} were read. The export is incomplete, so converting it would " +
                    "publish a graph missing views. Re-run, and if it persists override " +
                    "--bookmarks-url or raise --page-size — a partial export is worse than a failed pull."
                log.warn(msg)
                report(msg)
            }
        }

        return diagrams
    }

    // Builds one record from a bookmark object and warns when its state yields no fact sheet ids.
    // That includes a bookmark whose state is missing or is not an object.
    private fun record(b: JsonObject, id: String): DiagramRecord {
        val stateObj = b.objectOrNull("state")
        val read = DiagramStateReader.read(stateObj)
        if (read.factSheetIds.isEmpty()) {
            // Without this a diagram whose references were missed is indistinguishable from one that
            // drew nothing.
            val name = b.string("name") ?: id
            // This branch runs only when no ids were found, so every top-level key is listed as
            // unrecognised. An empty list therefore means the state was absent or had no keys.
            val tail = if (read.unrecognisedTopLevelKeys.isEmpty()) {
                " — it carries no state at all."
            } else {
                ". Its state's top-level keys are: ${read.unrecognisedTopLevelKeys.joinToString(", ")}. " +
                    "Re-run with --retain-state to keep the blob for inspection."
            }
            val msg = "diagram '$name' ($id) yielded no fact sheet references. Either it draws none, " +
                "or its layout keeps them somewhere this tool does not look$tail"
            log.warn(msg)
            report(msg)
        }
        // Each fallback chain takes the first key holding a non-blank primitive. diagramType below
        // tries three keys in order.
        val type = b.string("type") ?: b.string("bookmarkType")
        return DiagramRecord(
            id = id,
            name = b.string("name"),
            description = b.string("description"),
            type = type,
            diagramType = b.string("diagramType") ?: b.string("visualizerType") ?: b.string("subType"),
            createdAt = b.string("createdAt"),
            updatedAt = b.string("updatedAt"),
            sourceUrl = diagramUrl(id),
            creator = b.objectOrNull("user")?.string("email") ?: b.objectOrNull("createdByUser")?.string("email"),
            predefined = b.bool("predefined"),
            factSheetIds = read.factSheetIds,
            // Absent when the diagram carried no state at all, rather than a record of zeroes that
            // reads like a measurement of one.
            coverage = stateObj?.let { StateCoverage(read.factSheetIds.size, read.recognisedKeys, read.unrecognisedTopLevelKeys) },
            // The raw blob is kept only on request.
            state = if (retainState) stateObj else null,
        )
    }

    /**
     * The workspace UI's URL for a diagram: {workspace URL}diagrams/{bookmark id}.
     */
    private fun diagramUrl(id: String): String = endpoints.workspaceUrl + "diagrams/$id"

    /** The bookmark list is read from `data`, or else from `bookmarks`. */
    private fun records(data: JsonObject): JsonArray =
        data.arrayOrNull("data") ?: data.arrayOrNull("bookmarks") ?: JsonArray()

    // Returns null if the key is missing, the value is not a primitive, or the text is blank after
    // trimming. Numbers and booleans come back as their text.
    private fun JsonObject.string(key: String): String? {
        val e = get(key) ?: return null
        if (!e.isJsonPrimitive) return null
        return e.asJsonPrimitive.asString.trim().takeIf { it.isNotEmpty() }
    }

    // Only numeric primitives count, so a quoted value such as "250" yields null.
    private fun JsonObject.int(key: String): Int? {
        val e = get(key) ?: return null
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isNumber) e.asInt else null
    }

    // Only JSON booleans count, so the string "true" yields null.
    private fun JsonObject.bool(key: String): Boolean? {
        val e = get(key) ?: return null
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) e.asBoolean else null
    }

    private fun JsonObject.objectOrNull(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.arrayOrNull(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonElement.objectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    companion object {
        const val DEFAULT_PAGE_SIZE = 100

        /** A bound on the loop, so a mis-assumed endpoint cannot run forever. At the default page size this allows 20,000 bookmarks — a defensive cap to prevent an infinite loop */
        const val MAX_PAGES = 200
    }
}
