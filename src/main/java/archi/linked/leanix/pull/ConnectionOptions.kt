/*
 * Holds the connection flags that the LeanIX-reading subcommands share, and turns them into
 * endpoints and a token. endpoints() hands the required subdomain and the four optional overrides
 * to LeanIxEndpoints.of. token() resolves the API token from the option first, then the
 * environment.
 */
package archi.linked.leanix.pull

import picocli.CommandLine.Option

/** Shared connection flags for the LeanIX-reading subcommands. */
class ConnectionOptions {
    @Option(names = ["--subdomain"], required = true,
        description = ["Workspace subdomain, i.e. 'acme' in https://acme.leanix.net. " +
            "The host (acme.leanix.net) is accepted too."])
    /**
     * It stays unset until picocli parses the arguments; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subdomain: String

    @Option(names = ["--api-token"],
        description = ["API token of a technical user. Prefer the LEANIX_API_TOKEN " +
            "environment variable: a token on the command line is recorded in shell history " +
            "and in CI job logs."])
    /**
     * This stays null when the flag is absent, so token() falls through to the environment.
     */
    var apiToken: String? = null

    @Option(names = ["--token-url"],
        description = ["Override the OAuth2 token endpoint. For a dedicated or regional MTM instance."])
    var tokenUrl: String? = null

    @Option(names = ["--graphql-url"],
        description = ["Override the GraphQL endpoint."])
    var graphQlUrl: String? = null

    @Option(names = ["--bookmarks-url"],
        description = ["Override the Pathfinder bookmarks endpoint, which is where diagrams live. Only 'pull-diagrams' uses it."])
    var bookmarksUrl: String? = null

    @Option(names = ["--workspace-url"],
        description = ["Human-facing base URL of the workspace, recorded in the export so each " +
            "fact sheet can be linked back to the record someone maintains. Defaults to the subdomain host."])
    var workspaceUrl: String? = null

    /**
     * It reads subdomain, so call it only after parsing.
     */
    fun endpoints(): LeanIxEndpoints =
        LeanIxEndpoints.of(subdomain, tokenUrl, graphQlUrl, workspaceUrl, bookmarksUrl)

    /** Explicit option, then the environment; blank values count as absent. */
    fun token(env: Map<String, String> = System.getenv()): String =
        apiToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: env["LEANIX_API_TOKEN"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException(
                "No LeanIX API token. Set LEANIX_API_TOKEN, or pass --api-token.")
}
