/*
 * Turns introspected fact sheet types into a YAML-like pull config, built line by line in a
 * StringBuilder and written only when no file exists yet. writeIfAbsent checks for the file,
 * narrows the types to the command-line selection, and writes a fixed header and global settings.
 * It then writes one block per type: relation names in full, and the leftover scalar names laid
 * out by wrap inside comment lines.
 */
package archi.linked.leanix.pull

import archi.linked.leanix.pull.SchemaIntrospection.FactSheetType
import java.io.File

/**
 * Writes a pull-config skeleton from an introspected schema.
 *
 * The generated file lists RELATION fields in full and leaves SCALAR selection to the user:
 * the relations decide which edges the converter can make, and they are the names most likely
 * to differ from the documented metamodel. Each type's remaining scalar fields are offered in a
 * comment beside it.
 */
object ConfigWriter {

    /** Return true if written. An existing config is never overwritten: it encodes decisions. */
    fun writeIfAbsent(
        file: File, types: List<FactSheetType>, workspace: String,
        selected: List<String> = emptyList(),
    ): Boolean {
        // The existence check comes before validation, so an existing file returns false even when
        // none of the selected names match.
        if (file.exists()) return false
        // A name typed on the command line must exist in THIS workspace's schema. Tread the
        // suggestion list back into the error: it is the difference between "I mistyped it"
        // and "this workspace has no such type", which otherwise looks like a tool fault.
        val chosen = if (selected.isEmpty()) types else types.filter { it.name in selected }
        // Names that match nothing are dropped without complaint as long as at least one matches;
        // only a fully empty result throws IllegalArgumentException listing every schema type.
        require(chosen.isNotEmpty()) {
            "None of the requested types exist in this workspace's schema. It declares: " +
                types.joinToString(", ") { it.name }
        }
        // parentFile is null for a bare relative name, hence the safe call.
        file.parentFile?.mkdirs()

        val out = StringBuilder()
        out.appendLine("# LeanIX pull configuration, generated from the workspace's own GraphQL schema.")
        out.appendLine("#")
        out.appendLine("# Workspace: $workspace")
        // The count covers the whole schema, and the suffix appears only when filtering shrank the
        // list; for example, 12 found and 3 selected gives "12, 3 written".
        out.appendLine("# Fact sheet types found: ${types.size}" +
            (if (chosen.size != types.size) ", ${chosen.size} written" else ""))
        out.appendLine("#")
        out.appendLine("# Relation fields are listed in full: they are what the converter turns into")
        out.appendLine("# relationships, and they are the names most likely to differ from the documented")
        out.appendLine("# metamodel. Scalar fields are NOT listed — requesting every one would pull data")
        out.appendLine("# nobody chose — but each type's available fields are in a comment beside it, so")
        out.appendLine("# selecting one is a matter of deleting a '#'.")
        out.appendLine("#")
        out.appendLine("# Generated once. A later 'introspect' will not overwrite this file.")
        out.appendLine()
        out.appendLine("pageSize: ${PullConfig.DEFAULT_PAGE_SIZE}")
        out.appendLine("baseFields: [${PullConfig.DEFAULT_BASE_FIELDS.joinToString(", ")}]")
        out.appendLine("tags: true")
        out.appendLine("completion: true")
        out.appendLine("# Subscriptions carry subscriber email addresses. Set false if a graph published")
        out.appendLine("# more widely than the workspace should not carry contact details.")
        out.appendLine("subscriptions: true")
        out.appendLine()
        out.appendLine("types:")

        for (type in chosen) {
            out.appendLine("  - name: ${type.name}")
            if (type.hasLifecycle) out.appendLine("    lifecycle: true")
            type.subTypeField?.let { out.appendLine("    subType: $it") }
            out.appendLine("    fields: []")

            // Offer the scalars that would add something, not the ones that are already coming.
            val claimed = PullConfig.DEFAULT_BASE_FIELDS.toSet() + setOfNotNull(type.subTypeField)
            // List minus set keeps the schema's order. For example, if 'name' is a base field and
            // the subtype field is 'category', then [name, category, alias] leaves only [alias].
            val choosable = type.scalarFields - claimed
            if (choosable.isNotEmpty()) {
                out.appendLine("    # available: ${wrap(choosable)}")
            }

            // An empty list is written out explicitly, so every type block has a relations key.
            if (type.relationFields.isEmpty()) {
                out.appendLine("    relations: []")
            } else {
                out.appendLine("    relations:")
                for (rel in type.relationFields) out.appendLine("      - $rel")
            }
            out.appendLine()
        }

        file.writeText(out.toString(), Charsets.UTF_8)
        return true
    }

    /** Comma-separate a list, breaking long lines so the skeleton stays readable. */
    private fun wrap(names: List<String>, width: Int = 88): String {
        // lineLen tracks only the current line and does not count the "# available: " prefix or
        // the continuation indent.
        val sb = StringBuilder()
        var lineLen = 0
        names.forEachIndexed { i, n ->
            val token = if (i == 0) n else ", $n"
            // A break starts the new line with the bare name and no leading comma, and resets
            // lineLen to that name's length.
            if (lineLen + token.length > width) {
                sb.append("\n    #            ").append(n); lineLen = n.length
            } else {
                sb.append(token); lineLen += token.length
            }
        }
        return sb.toString()
    }
}
