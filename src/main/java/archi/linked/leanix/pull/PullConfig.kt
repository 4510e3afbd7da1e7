/*
 * Turns an optional YAML pull configuration into a PullConfig that says what an extraction sweep
 * fetches: page size, base fields, tag, subscription and completion flags, and one TypeSelection
 * per fact sheet type. loadOrDefaults parses the file with SnakeYAML and falls back to built-in
 * values key by key, or to DEFAULTS as a whole when no file is given. onlyTypes narrows the type
 * list to a command-line allow-list. validated performs the only checks on the result. Nothing in
 * loading rejects an empty type list, so an allow-list applied before validation can still fill
 * one.
 */
package archi.linked.leanix.pull

import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * What an extraction sweep should pull, resolved to plain values.
 *
 * The pull configuration YAML is optional; without one the [DEFAULTS] apply.
 */
data class PullConfig(
    val pageSize: Int = DEFAULT_PAGE_SIZE,
    /** Carried by every page. */
    val baseFields: List<String> = DEFAULT_BASE_FIELDS,
    /** Also pull tags. */
    val tags: Boolean = true,
    /** Also pull each fact sheet's subscriptions. */
    val subscriptions: Boolean = true,
    /** Also pull completion. */
    val completion: Boolean = true,
    val types: List<TypeSelection> = emptyList(),
) {
    /**
     * The narrowed copy of this configuration for a `--type` allow-list. A configured type keeps its fields,
     * relations, lifecycle flag and sub-type; an unknown name becomes a bare [TypeSelection]. An empty
     * allow-list is the identity.
     */
    fun onlyTypes(names: List<String>): PullConfig {
        // An empty allow-list returns this instance unchanged, so an explicitly empty configured
        // list stays empty and validated then rejects it.
        if (names.isEmpty()) return this
        // If the configuration repeats a name, associateBy keeps the last entry for that name.
        val bySelected = types.associateBy { it.name }
        // The result follows the allow-list's order, and configured types it does not name are
        // dropped. For example, configured [Application, ITComponent] narrowed by [ITComponent,
        // Foo] gives the configured ITComponent followed by a bare Foo.
        return copy(types = names.map { bySelected[it] ?: TypeSelection(it) })
    }

    /** One fact sheet type's scalar fields and relation names. */
    data class TypeSelection(
        val name: String,
        val fields: List<String> = emptyList(),
        val relations: List<String> = emptyList(),
        val lifecycle: Boolean = false,
        /**
         * When non-null, the scalar field whose value partitions fact sheets of this type.
         *
         * The YAML carries either a bare boolean — `subType: true`, which names
         * [DEFAULT_SUBTYPE_FIELD] — or the name of a field.
         */
        val subTypeField: String? = null,
    ) {
        /** [fields] plus the partition field when it is not already among them. */
        val requestedFields: List<String>
            get() = if (subTypeField != null && subTypeField !in fields) fields + subTypeField else fields
    }

    /** Rejects an empty type list, malformed type names and an out-of-range page size. */
    fun validated(): PullConfig {
        // The checks run in order, and the first failing require throws IllegalArgumentException
        // with its message.
        require(types.isNotEmpty()) {
            "No fact sheet type selected. Pass --type Application (repeatable, or comma-separated), " +
                "or list types: in the pull configuration."
        }
        for (selection in types) {
            // A name must be a letter followed only by letters or digits. Application passes,
            // while "IT Component", "1Foo" and "123" fail.
            require(TYPE_NAME.matches(selection.name)) {
                "'${selection.name}' is not a fact sheet type name. A type name is the one the workspace's " +
                    "own data model uses, e.g. Application or BusinessCapability."
            }
        }
        // Both bounds are inclusive: 1 and 1000 pass, but 0, negatives and 1001 fail. An
        // out-of-range pageSize from YAML is caught only here.
        require(pageSize in 1..MAX_PAGE_SIZE) {
            "pageSize must be between 1 and $MAX_PAGE_SIZE (the API caps one query at 15,000 edges and " +
                "recommends no more than 1000 per page); got $pageSize."
        }
        // Returns the same instance so the check can be chained after loading or narrowing.
        return this
    }

    companion object {
        /** The API's per-page ceiling. */
        const val MAX_PAGE_SIZE = 1000
        const val DEFAULT_PAGE_SIZE = 500

        /** The field named by the `subType: true` shorthand. */
        const val DEFAULT_SUBTYPE_FIELD = "category"

        /** The base fields used when the configuration names none. */
        val DEFAULT_BASE_FIELDS =
            listOf("id", "name", "displayName", "type", "description", "status", "createdAt", "updatedAt")

        /**
         * The pattern is anchored at both ends, so the whole name must match and an empty name
         * fails.
         */
        private val TYPE_NAME = Regex("^[A-Za-z][A-Za-z0-9]*\$")

        /** The default selection of fact sheet types, used when no configuration file is given. */
        val DEFAULTS = PullConfig(
            types = listOf(
                TypeSelection(
                    "BusinessCapability",
                    fields = listOf("level"),
                    relations = listOf(
                        "relToChild",
                        "relToParent",
                        "relBusinessCapabilityToApplication",
                    ),
                ),
                TypeSelection(
                    "Application",
                    fields = listOf("functionalSuitability", "technicalSuitability"),
                    relations = listOf(
                        "relToChild",
                        "relToParent",
                        "relApplicationToBusinessCapability",
                        "relApplicationToITComponent",
                        "relApplicationToInterface",
                    ),
                    lifecycle = true,
                ),
                TypeSelection(
                    "Interface",
                    fields = listOf("interfaceType", "frequency"),
                    relations = listOf(
                        "relInterfaceToProviderApplication",
                        "relInterfaceToConsumerApplication",
                        "relInterfaceToITComponent",
                        "relInterfaceToDataObject",
                    ),
                ),
                TypeSelection(
                    "ITComponent",
                    relations = listOf(
                        "relToChild",
                        "relToParent",
                        "relITComponentToApplication",
                        "relITComponentToProvider",
                    ),
                    lifecycle = true,
                    subTypeField = DEFAULT_SUBTYPE_FIELD,
                ),
            ),
        )

        /**
         * Resolves [file] into a configuration, or returns [DEFAULTS] when it is null. A file without a
         * `types:` key keeps the default types.
         */
        fun loadOrDefaults(file: File?): PullConfig {
            // A null file yields DEFAULTS without any file access.
            file ?: return DEFAULTS
            require(file.exists()) { "Pull configuration not found: ${file.absolutePath}" }
            // Empty text loads as null, and a top-level list or scalar fails the cast. Both cases
            // end in the exception below rather than a ClassCastException.
            @Suppress("UNCHECKED_CAST")
            val root = Yaml().load<Any>(file.readText()) as? Map<String, Any?>
                ?: throw IllegalArgumentException("Pull configuration ${file.name} is empty or is not a YAML mapping.")

            // A types value that is not a list counts as empty. Entries that are not mappings
            // become null and are removed by filterNotNull.
            val yamlTypes =
                ((root["types"] as? List<*>) ?: emptyList<Any>()).map { entry ->
                    val map = entry as? Map<String, Any?> ?: return@map null
                    // A missing or blank name throws. A non-string name is stringified, so `name:
                    // 123` becomes "123" and is left for validated to reject.
                    val name =
                        map["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            ?: throw IllegalArgumentException(
                                "A types: entry in ${file.name} has no name:. Each entry names one fact sheet type, e.g. '- name: Application'.",
                            )
                    // A lifecycle value that is not a real Boolean falls back to false. Missing
                    // fields or relations become empty lists.
                    TypeSelection(
                        name = name,
                        fields = strings(map["fields"]),
                        relations = strings(map["relations"]),
                        lifecycle = (map["lifecycle"] as? Boolean) ?: false,
                        subTypeField = subTypeField(map["subType"]),
                    )
                }.filterNotNull()

            // A numeric pageSize is truncated by toInt, so 250.7 becomes 250, and a non-numeric
            // one becomes 500. An empty or absent baseFields list falls back to
            // DEFAULT_BASE_FIELDS, and non-Boolean flags default to true.
            return PullConfig(
                pageSize = (root["pageSize"] as? Number)?.toInt() ?: DEFAULT_PAGE_SIZE,
                baseFields = strings(root["baseFields"]).ifEmpty { DEFAULT_BASE_FIELDS },
                tags = (root["tags"] as? Boolean) ?: true,
                subscriptions = (root["subscriptions"] as? Boolean) ?: true,
                completion = (root["completion"] as? Boolean) ?: true,
                types = if (yamlTypes.isNotEmpty()) {
                    yamlTypes
                } else {
                    // The key test holds even when the value is null or yields no usable entries,
                    // such as `types:` or a list containing only scalars.
                    if ("types" in root) {
                        emptyList() // An explicit empty list leaves the selection to --type, not to the defaults
                    } else {
                        // Only a configuration with no types key at all inherits the default
                        // selection.
                        DEFAULTS.types
                    }
                },
            )
        }

        /**
         * A non-list value gives an empty list. Null and blank items are dropped and others are
         * stringified and trimmed, so `[5, " a ", ""]` becomes ["5", "a"].
         */
        private fun strings(raw: Any?): List<String> =
            (raw as? List<*>).orEmpty().mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }

        /**
         * `subType: true` names [DEFAULT_SUBTYPE_FIELD], any other non-blank value names the field itself,
         * and `false`, blank or absence means no partition.
         */
        private fun subTypeField(raw: Any?): String? = when (raw) {
            // Traced cases: true gives "category", false gives null, "kind" gives "kind", "  "
            // gives null, and 3 gives "3".
            null -> null
            is Boolean -> if (raw) DEFAULT_SUBTYPE_FIELD else null
            else -> raw.toString().trim().takeIf(String::isNotEmpty)
        }
    }
}
