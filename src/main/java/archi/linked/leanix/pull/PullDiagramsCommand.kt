/*
 * Runs a picocli command that fetches LeanIX bookmarks of one type, wraps them in a
 * LeanIxDiagramExport and writes it to the output file. run() takes the endpoints and API token
 * from the connection mixin, exchanges the token for an access token, and passes a
 * PathfinderRestClient to DiagramPull, which fetches the diagrams. Once the export is written,
 * run() prints a summary and can seed a diagram index beside it. Last, it checks whether any
 * diagram produced fact sheet references. All warnings share one stderr sink, which keeps them
 * apart from the stdout summary.
 */
package archi.linked.leanix.pull

import java.io.File
import java.time.Instant

import org.slf4j.LoggerFactory

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

/**
 * Pulls the LeanIX diagrams (bookmarks) and writes them to a canonical diagram export.
 */
@Command(
    name = "pull-diagrams",
    mixinStandardHelpOptions = true,
    description = [
        "Read LeanIX diagrams into a canonical export, which becomes arch:View resources.",
        "",
        "A separate command from 'pull', and a separate file, because a diagram is a different kind of",
        "thing from an inventory. The inventory answers \"what is in the workspace\"; a diagram answers",
        "\"what did somebody choose to show\". They come from different halves of the API — fact sheets",
        "over GraphQL, diagrams over REST — and they change on different clocks, since a diagram moves",
        "when a person drags a box.",
        "",
        "  leanix-pull pull-diagrams --subdomain acme \\",
        "    -o models/leanix/diagrams.json --write-index",
        "",
        "Then convert both together, so the views land on the elements they show:",
        "",
        "  leanix2linkedarchi convert models/leanix/factsheets.json \\",
        "    --diagrams-export models/leanix/diagrams.json ...",
        "",
        "What a diagram's layout looks like inside is not documented by SAP — upstream says only that",
        "the 'state' attribute holds the layout and filters, and that its content varies by bookmark",
        "type. So the fact sheets a diagram shows are *discovered* rather than parsed, and this command",
        "reports per diagram how that went instead of quietly writing an empty one. Geometry and",
        "connectors are not read at all; see the docs for why guessing them would be worse than",
        "omitting them.",
    ],
)
class PullDiagramsCommand : Runnable {
    private val log = LoggerFactory.getLogger(PullDiagramsCommand::class.java)

    // Supplies the subdomain, endpoints and token, and its options appear on this command's own
    // command line.
    @Mixin
    var connection: ConnectionOptions = ConnectionOptions()

    @Option(
        names = ["-o", "--output"],
        description = ["Diagram export file to write, e.g. models/leanix/diagrams.json."],
        required = true,
    )
    lateinit var output: File

    @Option(
        names = ["--bookmark-type"],
        description = ["Which bookmark type to fetch (default: \${DEFAULT-VALUE}). VISUALIZER is what LeanIX calls a diagram; the same endpoint also serves saved searches, reports and dashboards, which are not views and are not converted."],
    )
    // Passed unchanged to DiagramPull.pull and recorded in the export, so a non-default type shows
    // in the file.
    var bookmarkType: String = "VISUALIZER"

    @Option(
        names = ["--page-size"],
        description = ["Bookmarks per request (default: \${DEFAULT-VALUE})."],
    )
    var pageSize: Int = DiagramPull.DEFAULT_PAGE_SIZE

    @Option(
        names = ["--retain-state"],
        description = ["Keep each diagram's raw 'state' blob in the export. Off by default: it is a layout, so it changes whenever somebody nudges a box, and a committed export full of coordinates stops being reviewable as a diff. Switch it on to investigate a diagram whose contents were not recognised, or to keep the material for a later release that can read layouts."],
    )
    var retainState: Boolean = false

    @Option(
        names = ["--write-index"],
        description = ["Also write the diagram index leanix2linkedarchi reads, beside the export, if it is not already there. That is where each diagram's viewpoint is declared — it cannot be inferred, since two published LeanIX viewpoints cover identical concept sets. An existing index is never overwritten."],
    )
    var writeIndex: Boolean = false

    @Option(
        names = ["--index-file"],
        description = ["Where --write-index writes. Default: diagram-index.yaml beside the export."],
    )
    // Null means the default chosen in run(), which is diagram-index.yaml in the output file's
    // directory.
    var indexFile: File? = null

    @Option(
        names = ["--fail-on-empty"],
        description = ["Exit 2 when no diagram yielded a single fact sheet reference. For a pipeline that should notice the layout format having moved, rather than publishing a set of empty views."],
    )
    var failOnEmpty: Boolean = false

    override fun run() {
        val endpoints = connection.endpoints()
        val token = connection.token()

        log.info("Pulling {} bookmarks from {}", bookmarkType, endpoints.bookmarksUrl)
        // One sink is shared by the client, DiagramPull and the empty-result check, so every
        // warning reaches stderr with the same prefix.
        val warn: (String) -> Unit = { System.err.println("[WARN] $it") }
        val client = PathfinderRestClient(
            LeanIxAuth.accessToken(endpoints, token),
            onRetry = warn,
        )
        val diagramPull = DiagramPull(client, endpoints, pageSize, retainState, warn)

        val diagrams = diagramPull.pull(bookmarkType)
        // exportedAt is an ISO-8601 UTC instant from Instant.toString, and the subdomain is
        // trimmed so stray whitespace from the command line does not reach the export.
        val export = LeanIxDiagramExport(
            exportedAt = Instant.now().toString(),
            source = LeanIxExport.Workspace(connection.subdomain.trim(), endpoints.workspaceUrl),
            bookmarkType = bookmarkType,
            diagrams = diagrams,
        )
        // Written before the index and before the empty check, so the export is on disk even when
        // --fail-on-empty later aborts.
        export.writeTo(output)

        // Counts the diagrams with at least one reference, while the total below adds up the
        // references themselves. For example, reference counts of 2, 0 and 5 give withMembers 2
        // and a total of 7.
        val withMembers = diagrams.count { it.factSheetIds.isNotEmpty() }
        println("Wrote ${diagrams.size} diagram(s) to ${output.path} ($withMembers with fact sheet references, ${diagrams.sumOf { it.factSheetIds.size }} reference(s) in total)")
        log.info(
            "Wrote {} diagram(s) to {} ({} with references, {} references)",
            diagrams.size, output.path, withMembers, diagrams.sumOf { it.factSheetIds.size },
        )

        if (writeIndex) {
            // The output is made absolute first, so the default index lands beside the export and
            // the printed path is absolute too.
            val target = indexFile ?: File(output.absoluteFile.parentFile, "diagram-index.yaml")
            // A false result means the target already existed, and the message below reports that
            // instead of overwriting it.
            val written = DiagramIndexWriter.writeIfAbsent(target, output, diagrams)
            println(if (written) "Wrote ${target.path} — fill in 'viewpoint:' for each diagram you want typed." else "${target.path} already exists and was left alone.")
        }

        // Only fires when something was pulled, so an empty pull is not flagged. For example,
        // three diagrams that all have empty factSheetIds give withMembers 0 and trigger the
        // warning.
        if (diagrams.isNotEmpty() && withMembers == 0) {
            val message =
                "None of the ${diagrams.size} diagram(s) yielded a fact sheet reference. Either every diagram " +
                "is empty, or the layout format has moved and none of them will become a view with members. " +
                "Re-run with --retain-state and check what the state actually holds."
            log.warn(message)
            warn(message)
            // Thrown after the export and any index are written, so it reports the problem without
            // undoing those files.
            if (failOnEmpty) throw IllegalArgumentException(message)
        }
    }
}
