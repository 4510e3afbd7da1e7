/*
 * Turns one fact-sheet JSON node into a `LeanIxExport.FactSheetRecord`, reading fixed keys plus
 * the fields and relations named by the type selection. `map` is the only entry point and hands
 * each part of the node to one private helper. Each helper reads through null-safe accessors, so
 * missing, null or wrongly typed values become null or an empty result instead of an error. The
 * object keeps no state between calls.
 */
package archi.linked.leanix.pull

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Mapping from a LeanIX fact-sheet node (JSON) to a [LeanIxExport.FactSheetRecord].
 * No IO: only the given JSON and the type selection are read.
 */
object FactSheetMapper {

    /**
     * Returns null only when `id` is missing. `string()` trims values and turns blank ones into
     * null, so an `id` of "  " also drops the node.
     */
    fun map(node: JsonObject, type: PullConfig.TypeSelection): LeanIxExport.FactSheetRecord? {
        // A record without an id is skipped.
        val id = string(node, "id") ?: return null

        // Null when the selection names no sub-type field, or when that field is absent or blank.
        val subType = type.subTypeField?.let { string(node, it) }

        // `type` falls back to the selection's name when the node has no `type`.
        // `completion` is read from the nested `completion.completion` number.
        return LeanIxExport.FactSheetRecord(
            id = id,
            type = string(node, "type") ?: type.name,
            subType = subType,
            name = string(node, "name"),
            displayName = string(node, "displayName"),
            description = string(node, "description"),
            status = string(node, "status"),
            createdAt = string(node, "createdAt"),
            updatedAt = string(node, "updatedAt"),
            completion = objectOrNull(node, "completion")?.let { number(it, "completion") },
            lifecycle = lifecycle(objectOrNull(node, "lifecycle")),
            tags = tags(arrayOrNull(node, "tags")),
            subscriptions = subscriptions(objectOrNull(node, "subscriptions")),
            fields = fields(node, type),
            relations = relations(node, type)
        )
    }

    private fun fields(node: JsonObject, type: PullConfig.TypeSelection): Map<String, String> {
        // `LinkedHashMap` keeps the output in the configured field order.
        val out = LinkedHashMap<String, String>()
        for (field in type.fields) {
            // The sub-type/discriminator is carried separately; don’t double-map it.
            if (field == type.subTypeField) continue
            val el = node.get(field) ?: continue // absent field
            if (el.isJsonNull) continue
            when {
                // Primitives are stored with `asString` and are not trimmed, unlike `string()`. A
                // boolean `true` is stored as "true".
                el.isJsonPrimitive -> out[field] = el.asString
                el.isJsonArray -> {
                    // Only primitive array elements are kept, joined with "; ". For example,
                    // `["a", {}, "b"]` becomes "a; b". An array with no primitives adds no entry.
                    val values = el.asJsonArray.filter { it.isJsonPrimitive }.map { it.asString }
                    if (values.isNotEmpty()) out[field] = values.joinToString("; ")
                }
            }
        }
        return out
    }

    private fun relations(node: JsonObject, type: PullConfig.TypeSelection): List<LeanIxExport.Relation> {
        val out = ArrayList<LeanIxExport.Relation>()
        for (relField in type.relations) {
            // Expects the path `relField.edges[].node.factSheet.id`. If any level is missing or
            // has the wrong type, that relation or edge is skipped.
            val conn = objectOrNull(node, relField) ?: continue
            val edges = arrayOrNull(conn, "edges") ?: continue
            for (edgeEl in edges) {
                val edge = objectOrNull(edgeEl) ?: continue
                val target = objectOrNull(edge, "node") ?: continue
                val factSheet = objectOrNull(target, "factSheet") ?: continue
                val targetId = string(factSheet, "id") ?: continue
                out.add(
                    LeanIxExport.Relation(
                        id = string(target, "id"),
                        type = relField,
                        targetId = targetId,
                        targetType = string(factSheet, "type"),
                        activeFrom = string(target, "activeFrom"),
                        activeUntil = string(target, "activeUntil"),
                        description = string(target, "description")
                    )
                )
            }
        }
        return out
    }

    private fun lifecycle(raw: JsonObject?): LeanIxExport.Lifecycle? {
        if (raw == null) return null
        // Phases without a `phase` name are dropped. A missing `startDate` stays null.
        val phases = arrayOrNull(raw, "phases").orEmpty().mapNotNull { el ->
            val o = objectOrNull(el) ?: return@mapNotNull null
            string(o, "phase")?.let { LeanIxExport.Phase(it, string(o, "startDate")) }
        }
        val current = string(raw, "asString")
        // An empty lifecycle, with no `asString` label and no named phase, is reported as null
        // rather than an empty object.
        if (current == null && phases.isEmpty()) return null
        return LeanIxExport.Lifecycle(current, phases)
    }

    private fun tags(raw: JsonArray?): List<LeanIxExport.Tag> =
        raw.orEmpty().mapNotNull { el ->
            val o = objectOrNull(el) ?: return@mapNotNull null
            // Tags without a name are skipped. `group` is taken from `tagGroup.name` when present.
            val name = string(o, "name") ?: return@mapNotNull null
            LeanIxExport.Tag(
                id = string(o, "id"),
                name = name,
                group = objectOrNull(o, "tagGroup")?.let { string(it, "name") }
            )
        }

    private fun subscriptions(raw: JsonObject?): List<LeanIxExport.Subscription> {
        val edges = raw?.let { arrayOrNull(it, "edges") }.orEmpty()
        return edges.mapNotNull { el ->
            val node = objectOrNull(el)?.let { objectOrNull(it, "node") } ?: return@mapNotNull null
            val email = objectOrNull(node, "user")?.let { string(it, "email") }
            val roleType = string(node, "type")
            val roles = arrayOrNull(node, "roles").orEmpty().mapNotNull { objectOrNull(it)?.let { r -> string(r, "name") } }
            // A subscription is kept only if it has an email or at least one role name. A role
            // type alone is not enough.
            if (email == null && roles.isEmpty()) null else LeanIxExport.Subscription(email, roleType, roles)
        }
    }

    // --- tiny null-safe JSON accessors ------------------------------------------

    private fun string(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun number(o: JsonObject, key: String): Double? {
        val el = o.get(key) ?: return null
        // Only JSON numbers count. A string such as "80" gives null.
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) el.asDouble else null
    }

    private fun objectOrNull(o: JsonObject, key: String): JsonObject? =
        o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun arrayOrNull(o: JsonObject, key: String): JsonArray? =
        o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun objectOrNull(el: JsonElement): JsonObject? =
        if (el.isJsonObject) el.asJsonObject else null

    /**
     * Lets a missing array iterate as empty, so callers need no null branch.
     */
    private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()
}
