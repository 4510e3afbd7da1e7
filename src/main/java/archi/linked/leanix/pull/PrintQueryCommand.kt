/*
 * A picocli subcommand that loads the pull configuration, narrows it to the requested types and
 * prints one GraphQL query per type. Each query is printed under a header that shows the paging
 * variables a pull would start from. Nothing is sent to the workspace.
 */
package archi.linked.leanix.pull

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File

/**
 * Prints the GraphQL query a pull would send, per configured type, without sending it.
 *
 * Fact sheet types, fields and relation field names are defined per workspace, so the output is
 * meant to be checked against the workspace in GraphiQL.
 */
@Command(
    name = "print-query",
    mixinStandardHelpOptions = true,
    description = [
        "Print the GraphQL queries a pull would send, without sending them.",
        "",
        "Fact sheet types, fields and relation field names are defined per workspace, so the only",
        "authority on whether a query is right is the workspace itself. Paste the output into",
        "GraphiQL (Administration > Developers > Tools) to find out before a pull does."
    ]
)
class PrintQueryCommand : Runnable {

    @Option(names = ["--type"], split = ",",
        description = ["Fact sheet type, repeatable or comma-separated. Defaults to the built-in set."])
    var types: List<String> = emptyList()

    @Option(names = ["--config"], description = ["Pull configuration YAML."])
    var configFile: File? = null

    override fun run() {
        // Types are narrowed before validation, so the checks run only on the set that will
        // actually be printed.
        val config = PullConfig.loadOrDefaults(configFile).onlyTypes(types).validated()
        config.types.forEachIndexed { position, type ->
            if (position > 0) println()
            println("# ── ${type.name} ─────────────────────────────────────────────")
            // The variables are printed as comments, so the query below them can be pasted on its
            // own. An "after" of null asks for the first page.
            println("# variables: { \"first\": ${config.pageSize}, \"after\": null }")
            println(FactSheetQuery.of(config, type))
        }
    }
}
