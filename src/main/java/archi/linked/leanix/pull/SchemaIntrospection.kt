/*
 * Filters a GraphQL introspection result down to the object types that implement BaseFactSheet.
 * For each one it records the sorted relation fields, the leaf-valued data fields and whether it
 * has a lifecycle field. A caller must send QUERY, and factSheetTypes then reads the response's
 * data object. That reading relies on the nested ofType depth the query asks for, which
 * MAX_TYPE_DEPTH mirrors.
 */
package archi.linked.leanix.pull

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Derives the fact sheet types a workspace actually models from its GraphQL schema.
 */
object SchemaIntrospection {

    /** The interface every fact sheet type implements. */
    const val FACT_SHEET_INTERFACE = "BaseFactSheet"

    /** Relation fields are named `relXxxYyy`; everything else is data. */
    private val RELATION_FIELD = Regex("^rel[A-Z].*")

    /** Name of the sub-type discriminator field. */
    const val SUBTYPE_FIELD = "category"

    /** Introspection query over __schema.types. */
    val QUERY = """
        query introspectFactSheetTypes {
          __schema {
            types {
              name
              kind
              interfaces { name }
              fields(includeDeprecated: false) {
                name
                type { kind name ofType { kind name ofType { kind name } } }
              }
            }
          }
        }
    """.trimIndent()

    /**
     * Matches the query's nesting of type, ofType and ofType.ofType, which is three levels of kind
     * in all.
     */
    private const val MAX_TYPE_DEPTH = 3

    /**
     * One fact sheet type, as the schema describes it.
     *
     * @property scalarFields  fields whose type is a SCALAR or ENUM, seen through NON_NULL/LIST wrappers.
     * @property relationFields `relXxxYyy` fields, which are the fact sheet relations.
     */
    data class FactSheetType(
        val name: String,
        val scalarFields: List<String>,
        val relationFields: List<String>,
        val hasLifecycle: Boolean,
    ) {
        /**
         * The field to read a sub-type from, if the type has one; returned only when the type
         * actually declares it.
         */
        val subTypeField: String?
            get() = if (scalarFields.contains(SUBTYPE_FIELD)) SUBTYPE_FIELD else null
    }

    /**
     * Reads the `__schema.types` array and keeps the OBJECT types that implement
     * [FACT_SHEET_INTERFACE], sorted by name.
     */
    fun factSheetTypes(data: JsonObject): List<FactSheetType> {
        // A missing __schema or types field, or a types value that is not an array, ends here with
        // an exception rather than an empty list.
        val types = data.getAsJsonObject("__schema")
            ?.get("types")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: throw IllegalArgumentException("The introspection response carried no __schema.types array. Introspection may be disabled on this endpoint.")

        // Elements that are not objects, are not of OBJECT kind, have no name or are introspection
        // types are dropped silently.
        return types.mapNotNull { element ->
            val type = element.asObjectOrNull() ?: return@mapNotNull null
            if (type.string("kind") != "OBJECT") return@mapNotNull null
            val name = type.string("name") ?: return@mapNotNull null
            // Introspection's own type names start with "__".
            if (name.startsWith("__")) return@mapNotNull null
            // An absent or non-array interfaces field counts as not implementing the interface.
            val implementsFactSheet = type.get("interfaces")
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?.any { it.asObjectOrNull()?.string("name") == FACT_SHEET_INTERFACE }
                ?: false
            if (!implementsFactSheet) return@mapNotNull null

            // A fact sheet type with no readable fields is still kept, with empty lists and
            // hasLifecycle false.
            val fields = type.get("fields")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            val scalars = mutableListOf<String>()
            val relations = mutableListOf<String>()
            var lifecycle = false
            for (field in fields) {
                val f = field.asObjectOrNull() ?: continue
                val fieldName = f.string("name") ?: continue
                when {
                    // Branch order matters: a rel field counts as a relation even if its type is a
                    // leaf, and lifecycle is never also listed as a scalar.
                    RELATION_FIELD.matches(fieldName) -> relations.add(fieldName)
                    // `lifecycle` is recorded as a flag rather than as a scalar field.
                    fieldName == "lifecycle" -> lifecycle = true
                    isScalar(f.getAsJsonObject("type")) -> scalars.add(fieldName)
                    // else: a non-leaf field, skipped.
                }
            }
            // Sorting both the fields and the types keeps the result stable whatever order the
            // schema reports them in.
            FactSheetType(name, scalars.sorted(), relations.sorted(), lifecycle)
        }.sortedBy { it.name }
    }

    /**
     * Whether the type is a leaf, seen through at most [MAX_TYPE_DEPTH] NON_NULL/LIST wrappers.
     * Only SCALAR and ENUM are taken.
     */
    private fun isScalar(type: JsonObject?): Boolean {
        var current = type ?: return false
        // For example, String! is NON_NULL then SCALAR and passes on the second step. [String!]!
        // is NON_NULL, LIST, NON_NULL and needs a third ofType, which the query does not fetch, so
        // it returns false.
        repeat(MAX_TYPE_DEPTH) {
            val kind = current.string("kind") ?: return false
            if (kind == "SCALAR" || kind == "ENUM") return true
            if (kind != "NON_NULL" && kind != "LIST") return false
            current = current.getAsJsonObject("ofType") ?: return false
        }
        return false
    }

    /**
     * Blank or whitespace-only values count as absent, so a field whose name is only spaces is
     * skipped like an unnamed one.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun JsonElement.asObjectOrNull(): JsonObject? =
        if (isJsonObject) asJsonObject else null
}
