package archi.linked.leanix.pull

/**
 * Builds the paginated fact-sheet query the pull sends for one type.
 *
 * The selection follows the config: base fields, optional completion, tags and subscriptions,
 * and a type fragment with the type's own fields, lifecycle and relations. Field and relation
 * names are the workspace's, so a name it does not define fails the whole request.
 */
object FactSheetQuery {

    fun of(config: PullConfig, type: PullConfig.TypeSelection): String {
        val lines = mutableListOf<String>()
        lines += "query pullFactSheets(\$first: Int!, \$after: String) {"
        lines += "  allFactSheets("
        lines += "    first: \$first"
        lines += "    after: \$after"
        lines += "    filter: { facetFilters: ["
        lines += "      { facetKey: \"FactSheetTypes\", operator: OR, keys: [\"${type.name}\"] }"
        lines += "    ] }"
        lines += "  ) {"
        lines += "    totalCount"
        lines += "    pageInfo { hasNextPage endCursor }"
        lines += "    edges {"
        lines += "      node {"
        config.baseFields.forEach { lines += "        $it" }
        if (config.completion) lines += "        completion { completion percentage }"
        if (config.tags) lines += "        tags { id name tagGroup { name } }"
        if (config.subscriptions)
            lines += "        subscriptions { edges { node { type roles { name } user { email } } } }"
        lines.addAll(fragment(type))
        lines += "      }"
        lines += "    }"
        lines += "  }"
        lines += "}"
        return lines.joinToString("\n")
    }

    /** The `... on Type { }` part, or nothing when the type asks for no fields of its own. */
    private fun fragment(type: PullConfig.TypeSelection): List<String> {
        val fields = type.requestedFields
        val hasBody = fields.isNotEmpty() || type.relations.isNotEmpty() || type.lifecycle
        if (!hasBody) return emptyList()

        val lines = mutableListOf("        ... on ${type.name} {")
        fields.forEach { lines += "          $it" }
        if (type.lifecycle) lines += "          lifecycle { asString phases { phase startDate } }"
        type.relations.forEach { relation ->
            lines += "          $relation {"
            lines += "            edges {"
            lines += "              node {"
            lines += "                id activeFrom activeUntil description"
            lines += "                factSheet { id type }"
            lines += "              }"
            lines += "            }"
            lines += "          }"
        }
        lines += "        }"
        return lines
    }
}
