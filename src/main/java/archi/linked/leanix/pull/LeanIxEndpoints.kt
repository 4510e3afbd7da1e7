/*
 * Derives the four LeanIX service URLs from one subdomain argument, and lets any of them be
 * replaced outright. of reduces the argument to a host through host, then builds each URL that has
 * no override on that host.
 */
package archi.linked.leanix.pull

/**
 * The URLs a pull needs, derived from the workspace subdomain. Each can be
 * overridden outright for a dedicated or regional instance.
 */
data class LeanIxEndpoints(
    val tokenUrl: String,
    val graphQlUrl: String,
    val bookmarksUrl: String,
    /** Public workspace URL, always ending in a slash. */
    val workspaceUrl: String
) {
    companion object {
        fun of(
            subdomain: String,
            tokenUrl: String? = null,
            graphQlUrl: String? = null,
            workspaceUrl: String? = null,
            bookmarksUrl: String? = null
        ): LeanIxEndpoints {
            // Accept the subdomain, a host, or a full URL; all three point at the same workspace.
            val host = host(subdomain)
            // Overrides are used exactly as given and are not checked. Only the workspace URL gets
            // a trailing slash added. The subdomain is still validated even when every URL is
            // overridden.
            return LeanIxEndpoints(
                tokenUrl = tokenUrl ?: "https://$host/services/mtm/v1/oauth2/token",
                graphQlUrl = graphQlUrl ?: "https://$host/services/pathfinder/v1/graphql",
                bookmarksUrl = bookmarksUrl ?: "https://$host/services/pathfinder/v1/bookmarks",
                // Workspace URLs are used as a base to append paths onto, so they must end in a slash.
                workspaceUrl = (workspaceUrl ?: "https://$host/").let { if (it.endsWith("/")) it else "$it/" }
            )
        }

        /** Reduces `--subdomain` to a host. Only the subdomain is required; everything past it derives. */
        private fun host(raw: String): String {
            val bare = raw.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
            require(bare.isNotEmpty()) { "--subdomain must not be empty." }
            // Anything that still holds a slash after stripping, such as "acme.leanix.net/x", is
            // refused rather than cut short.
            require('/' !in bare) {
                "--subdomain '$raw' looks like a path rather than a workspace host. " +
                    "Pass the subdomain alone (acme) or its host (acme.leanix.net)."
            }
            // A dot means a full host, which is kept as given, while "acme" becomes
            // "acme.leanix.net".
            return if ('.' in bare) bare else "$bare.leanix.net"
        }
    }
}
