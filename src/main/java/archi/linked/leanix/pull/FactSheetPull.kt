/*
 * Reads every fact sheet of each configured type by calling the GraphQL client page by page until
 * the workspace stops returning a next cursor. For each type, `FactSheetQuery` builds the query
 * text once, and only the `after` cursor changes between requests. Each edge node goes through
 * `FactSheetMapper`, and records are de-duplicated by id. The count and cursor state belong to one
 * `pullType` call, so types never share results. Each type yields a `TypeResult` holding its
 * records, the count from the first page that reported one, and the number of requests made.
 */
package archi.linked.leanix.pull

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory

/**
 * Pulls fact sheets out of a LeanIX workspace into [LeanIxExport.FactSheetRecord]s, one query
 * per fact sheet type, following the cursor until every page is read.
 *
 * Relationships are requested inside the type fragment (`... on Application { relToBusinessCapability
 * { edges { node { ... } } } }`), so each page is a single round trip.
 */
class FactSheetPull(
    private val client: GraphQlClient,
    private val config: PullConfig,
    private val onProgress: (String) -> Unit = {},
) {

    private val log = LoggerFactory.getLogger(FactSheetPull::class.java)

    data class TypeResult(
        val type: String,
        val records: List<LeanIxExport.FactSheetRecord>,
        val totalCount: Int?,
        val pages: Int,
    )

    // Types are pulled one after another in config order. An exception for any type leaves `run`,
    // so no partial list is returned.
    fun run(): List<TypeResult> = config.types.map { pullType(it) }

    private fun pullType(type: PullConfig.TypeSelection): TypeResult {
        val query = FactSheetQuery.of(config, type)
        val records = ArrayList<LeanIxExport.FactSheetRecord>()
        var cursor: String? = null
        var pages = 0
        var totalCount: Int? = null

        // The set is keyed by id, and the key may be null. The first record with a null id is
        // kept, and any later record with a null id is dropped.
        val seen = LinkedHashSet<String?>()

        // The do-while loop makes sure the first request goes out with `after` set to null, before
        // any cursor exists.
        do {
            val variables = mapOf<String, Any?>(
                "first" to config.pageSize,
                "after" to cursor,
            )
            val response = client.execute(query, variables)
            // An absent `allFactSheets` member makes `getAsJsonObject` return null, so the elvis
            // stops the whole pull for this type.
            val connection: JsonObject = response.getAsJsonObject("allFactSheets")
                ?: throw IllegalArgumentException("The response for ${type.name} carried no allFactSheets object.")

            pages++
            if (totalCount == null) {
                // Only the first usable count is kept. A missing or JSON-null `totalCount` is not
                // a primitive, so it stays null and is tried again on the next page.
                totalCount = connection.get("totalCount")
                    ?.takeIf { it.isJsonPrimitive }?.asInt
            }

            val edges: JsonArray? = connection.getAsJsonArray("edges")
            edges?.forEach { edgeElement ->
                val node = edgeElement.asJsonObject?.getAsJsonObject("node") ?: return@forEach
                // The mapper may return null, and such nodes are not added.
                val record = FactSheetMapper.map(node, type)
                // A record already taken from an earlier page is not added again.
                if (record != null && seen.add(record.id)) {
                    records.add(record)
                }
            }

            val pageInfo = connection.getAsJsonObject("pageInfo")
            // The loop ends when `hasNextPage` is anything but true. It also ends when `endCursor`
            // is missing, even if `hasNextPage` is true.
            cursor = if (pageInfo?.get("hasNextPage")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
                pageInfo.get("endCursor")?.takeIf { it.isJsonPrimitive }?.asString
            } else null

            // For example, after two pages of 100 with a reported count of 450, this sends
            // "Application: 200 of 450 fact sheets".
            onProgress("${type.name}: ${records.size}${totalCount?.let { " of $it" } ?: ""} fact sheets")
        } while (cursor != null)

        log.info("{}: {} fact sheet(s) over {} page(s)", type.name, records.size, pages)
        // Besides changes during the pull, a mismatch also comes from nodes the mapper rejected
        // and from duplicate ids dropped above.
        if (totalCount != null && totalCount != records.size) {
            log.warn(
                "{}: the workspace reported {} fact sheets but {} arrived. A difference here is normally a fact sheet created or deleted during the pull.",
                type.name, totalCount, records.size,
            )
        }
        return TypeResult(type.name, records, totalCount, pages)
    }
}
