/*
 * Walks a diagram's state JSON recursively and collects every UUID string found under a key that
 * names a fact sheet id, at any depth. read visits each top-level entry on its own and checks
 * whether the id set grew. That is how it learns which top-level keys produced nothing. Ids are
 * lower-cased and kept in a sorted set, so duplicates collapse and the output order is stable.
 */
package archi.linked.leanix.pull

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Finds the fact sheet references inside a diagram's `state` blob.
 *
 * A reference is a UUID string stored under a key whose lower-cased name is, or ends with,
 * one of [FACT_SHEET_KEYS]. The keys that produced references and the top-level keys that
 * produced none are reported alongside the ids.
 */
object DiagramStateReader {

    /** Loose-but-structural: anything that is not a UUID is not taken as a fact sheet reference. */
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

    /** Key names (already lower-cased) that carry a fact sheet id. */
    private val FACT_SHEET_KEYS = listOf("factsheetid", "factsheetids")

    /** Recursion depth limit. */
    private const val MAX_DEPTH = 32

    data class Result(
        val factSheetIds: List<String>,
        /** Which keys produced references, e.g. "factsheetId". For the report. */
        val recognisedKeys: List<String>,
        /**
         * The blob's top-level keys that yielded no references, sorted. Carried so a diagram that
         * reads empty is not indistinguishable from one that drew nothing.
         */
        val unrecognisedTopLevelKeys: List<String>,
    )

    fun read(state: JsonObject?): Result {
        /**
         * With no state, all three lists are empty.
         */
        if (state == null) return Result(emptyList(), emptyList(), emptyList())

        /**
         * Sorted sets remove duplicate ids and key names and keep them in alphabetical order.
         */
        val ids = sortedSetOf<String>()
        val keys = sortedSetOf<String>()
        val unrecognised = mutableListOf<String>()
        for (entry in state.entrySet()) {
            val before = ids.size
            collect(entry.value, entry.key, ids, keys, depth = 0)
            // Only new ids count here. A top-level key whose ids were all found earlier under
            // another key is still listed as unrecognised.
            if (ids.size == before) unrecognised.add(entry.key)
        }
        unrecognised.sort()
        return Result(ids.toList(), keys.toList(), unrecognised)
    }

    private fun collect(node: JsonElement?, key: String?, ids: MutableSet<String>, keys: MutableSet<String>, depth: Int) {
        // Depth rises by one for each array or object level. Anything deeper than MAX_DEPTH is
        // ignored without a warning.
        if (node == null || node.isJsonNull || depth > MAX_DEPTH) return
        when {
            node.isJsonPrimitive -> {
                val value = node.asJsonPrimitive
                // Numbers, booleans and other non-string primitives are ignored even under a
                // matching key.
                if (!value.isString) return
                // The key is recorded as written, not lower-cased, so factSheetId and factsheetid
                // appear as two separate entries.
                if (key != null && namesFactSheet(key) && UUID.matches(value.asString)) {
                    ids.add(value.asString.lowercase()) // normalised to lower case
                    keys.add(key)
                }
            }
            // Array elements inherit the array's key, so each UUID in a list under factSheetIds is
            // collected.
            node.isJsonArray -> for (child in node.asJsonArray) collect(child, key, ids, keys, depth + 1)
            node.isJsonObject -> for (e in node.asJsonObject.entrySet()) {
                collect(e.value, e.key, ids, keys, depth + 1)
            }
        }
    }

    // Match on the key (case-insensitive) rather than the value's shape alone, so a bare UUID under
    // an unrelated key is not mistaken for a fact sheet reference. The value still has to be a UUID.
    private fun namesFactSheet(key: String): Boolean {
        val k = key.lowercase()
        // Example: "parentFactSheetId" lower-cases to "parentfactsheetid", which ends with
        // "factsheetid" and so matches.
        return FACT_SHEET_KEYS.any { k == it || k.endsWith(it) }
    }
}
