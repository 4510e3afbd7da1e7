/*
 * Pulls fact sheets from a LeanIX workspace and writes them as one JSON export, optionally only
 * when a webhook queue file records a change. Control runs in a fixed order: check the queue,
 * build the pull configuration, authenticate and query over GraphQL, assemble and write the
 * export, optionally create the index, and clear the queue last. Nothing is converted; the export
 * file is the whole result.
 */
package archi.linked.leanix.pull

import java.io.File
import java.time.Instant
import org.slf4j.LoggerFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

@Command(
    name = "pull",
    mixinStandardHelpOptions = true,
    description = [
        "Read fact sheets from a LeanIX workspace over GraphQL and write a canonical export.",
        "",
        "Nothing is converted here. The export is a plain JSON file, meant to be committed:",
        "reviewing the diff of an inventory is how a change to it becomes visible, and a",
        "conversion that reads a file is reproducible in a way that one calling an API is not.",
        "",
        "Start with a subset. --type takes the fact sheet types the workspace's own data model",
        "declares, so a first run can be capabilities, applications and interfaces alone:",
        "",
        "  leanix-pull pull --subdomain acme \\",
        "    --type BusinessCapability,Application,Interface \\",
        "    -o models/leanix/factsheets.json --write-index",
    ]
)
class PullCommand : Runnable {

    private val log = LoggerFactory.getLogger(PullCommand::class.java)

    @Mixin var connection: ConnectionOptions = ConnectionOptions()

    @Option(
        names = ["-o", "--output"], required = true,
        description = ["Export file to write, e.g. models/leanix/factsheets.json."]
    )
    lateinit var output: File

    @Option(
        names = ["--type"],
        description = [
            "Fact sheet type to pull, repeatable or comma-separated: Application, " +
                "BusinessCapability, Interface, ITComponent, or whatever this workspace " +
                "declares. Defaults to the four out-of-the-box types the built-in " +
                "configuration covers."
        ],
        split = ","
    )
    var types: List<String> = emptyList()

    @Option(
        names = ["--config"],
        description = [
            "Pull configuration YAML: which fields and relation fields to request per type. " +
                "Needed for a workspace with custom types or renamed fields."
        ]
    )
    var configFile: File? = null

    @Option(
        names = ["--page-size"],
        description = ["Fact sheets per request (default: the configuration's pageSize, else 500; maximum 1000). The API caps one query at 15,000 edges."]
    )
    /** Null when not given, so an explicit --page-size, 500 included, overrides the configuration. */
    var pageSize: Int? = null

    @Option(
        names = ["--write-index"],
        description = [
            "Also write the fact sheet index leanix2linkedarchi reads, beside the export, " +
                "if it is not already there. An existing index is never overwritten — it " +
                "holds editorial decisions the pull knows nothing about."
        ]
    )
    var writeIndex: Boolean = false

    @Option(
        names = ["--index-file"],
        description = ["Where --write-index writes. Default: factsheet-index.yaml beside the export."]
    )
    var indexFile: File? = null

    @Option(
        names = ["--model-id"],
        description = [
            "Model id for the generated index. Default: leanix-<workspace>. One export " +
                "is one model, so every fact sheet in it shares this IRI namespace."
        ]
    )
    var modelId: String? = null

    @Option(
        names = ["--if-pending"],
        description = [
            "Pull only when this webhook queue file records a change, and clear it " +
                "afterwards. For a scheduled job that should stay quiet while the workspace " +
                "is unchanged. See 'ingest-webhook'."
        ]
    )
    var pendingFile: File? = null

    override fun run() {
        val pending = pendingFile?.let(WebhookQueue::read)
        // pending is non-null exactly when pendingFile is set, so the !! only runs when a queue
        // was read; an empty queue returns before any configuration, token or request is touched.
        if (pendingFile != null && pending!!.isEmpty()) {
            val message = "No change recorded in ${pendingFile!!.name}; nothing to pull."
            log.info(message)
            println(message)
            return
        }
        if (pending != null) {
            // Entries without an event are dropped and repeats collapsed, so three entries with
            // events A, A and null log "3 change(s) ... : A".
            val events = pending.mapNotNull { it.event }.distinct().joinToString(", ")
            log.info("{} change(s) recorded since the last pull: {}", pending.size, events)
        }

        // A page size not given keeps whatever the configuration file sets.
        val config = PullConfig.loadOrDefaults(configFile)
            .let { config -> pageSize?.let { config.copy(pageSize = it) } ?: config }
            .onlyTypes(types)
            .validated()
        // The configuration is loaded, filtered and validated before endpoints, token or any
        // request, so it is settled before the workspace is contacted.
        val endpoints = connection.endpoints()
        val token = connection.token()
        log.info("Pulling {} from {}", config.types.joinToString(", ") { it.name }, endpoints.graphQlUrl)

        // The trailing lambda sends client warnings to standard error rather than the logger, so
        // they show in a terminal run.
        val client = GraphQlClient(endpoints, LeanIxAuth.accessToken(endpoints, token)) {
            System.err.println("[WARN] $it")
        }
        val results = FactSheetPull(client, config) { log.info(it) }.run()

        // Types keep the order results came back in, and fact sheets are concatenated per type in
        // that same order; exportedAt is an ISO-8601 UTC instant.
        val export = LeanIxExport(
            exportedAt = Instant.now().toString(),
            workspace = LeanIxExport.Workspace(connection.subdomain.trim(), endpoints.workspaceUrl),
            factSheetTypes = results.map { it.type },
            factSheets = results.flatMap { it.records },
        )
        export.writeTo(output)
        // One entry per pulled type, e.g. "Application=12, Interface=3".
        val summary = results.joinToString(", ") { "${it.type}=${it.records.size}" }
        println("Wrote ${export.factSheets.size} fact sheet(s) to ${output.path} ($summary)")
        log.info("Wrote {} fact sheet(s) to {} ({})", export.factSheets.size, output.path, summary)

        if (writeIndex) {
            // absoluteFile is needed because a bare name such as factsheets.json has no parent;
            // with -o models/leanix/factsheets.json the index becomes
            // models/leanix/factsheet-index.yaml.
            val target = indexFile ?: File(output.absoluteFile.parentFile, "factsheet-index.yaml")
            val id = modelId ?: IndexWriter.modelIdFor(connection.subdomain)
            // The index lists the types actually present in the export, not the raw --type
            // arguments; the returned flag only chooses which message is printed.
            val created = IndexWriter.writeIfAbsent(
                file = target,
                exportFile = output,
                modelId = id,
                title = "LeanIX — ${connection.subdomain.trim()}",
                factSheetTypes = export.factSheetTypes,
            )
            println(
                if (created) "Wrote ${target.path} (model id '$id')"
                else "${target.path} already exists and was left alone."
            )
        }

        // Clearing comes after the export and index are written, so if any earlier step throws,
        // the queue keeps its entries and the next scheduled run pulls again.
        pendingFile?.let(WebhookQueue::clear)
    }
}
