/*
 * Sends a query to the workspace's GraphQL URL with a bearer token and returns its `data` object.
 * `execute` serializes the query and variables once, then builds a fresh request for each attempt.
 * A 200 response goes to `dataOf`, which turns a GraphQL error list or a missing `data` object
 * into an exception. 429 and 5xx responses wait and double the delay before trying again.
 * Exceptions thrown by `HttpClient.send` are not caught, so they end the call without a retry.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Posts one GraphQL query to the workspace and returns its `data` object.
 *
 * Two things it does beyond sending: it reads GraphQL's own error envelope, and it retries.
 * A response with HTTP 200 can still carry an `errors` array, so checking only the status code
 * would report a failed pull as a successful empty one. HTTP 429 and 5xx are retried with a
 * bounded exponential backoff; any other failure status fails at once.
 */
class GraphQlClient(
    private val endpoints: LeanIxEndpoints,
    private val accessToken: String,
    private val client: HttpClient = LeanIxAuth.defaultClient(),
    private val maxAttempts: Int = 4,
    private val initialBackoff: Duration = Duration.ofSeconds(2),
    private val onRetry: (String) -> Unit = {},
) {

    private val log = LoggerFactory.getLogger(GraphQlClient::class.java)
    private val gson = Gson()

    fun execute(query: String, variables: Map<String, Any?> = emptyMap()): JsonObject {
        val body = gson.toJson(JsonObject().apply {
            addProperty("query", query)
            add("variables", gson.toJsonTree(variables))
        })

        // With the defaults of 4 attempts and 2 s, the waits are 2, 4 and 8 s, which is 14 s
        // before the final failure.
        var backoff = initialBackoff
        var lastFailure = ""

        // When `maxAttempts` is zero or less, no request is sent and the final exception reports
        // an empty last failure.
        for (attempt in 0 until maxAttempts) {
            val request = HttpRequest.newBuilder(URI(endpoints.graphQlUrl))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofMinutes(2))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val status = response.statusCode()

            // Only exactly 200 counts as success. Another 2xx status, such as 204, fails at once
            // as not retryable.
            if (status == 200) return dataOf(response.body())

            lastFailure = "HTTP $status: ${response.body().take(500)}"
            // Status 429 and every status from 500 upward are retried.
            val retryable = status == 429 || status >= 500
            if (!retryable) {
                throw IllegalArgumentException(
                    "GraphQL request to ${endpoints.graphQlUrl} failed with $lastFailure" +
                        when (status) {
                            401, 403 -> " — the access token was rejected or lacks permission " +
                                "for this workspace."
                            else -> ""
                        }
                )
            }

            // No sleep follows the last attempt, because the loop ends and the exception below is
            // thrown.
            if (attempt < maxAttempts - 1) {
                // `attempt + 2` is the one-based number of the next attempt. After the first
                // failure, where `attempt` is 0, the message reads "attempt 2 of 4".
                val message = "LeanIX returned HTTP $status; retrying in ${backoff.toSeconds()}s " +
                    "(attempt ${attempt + 2} of $maxAttempts)."
                log.warn(message)
                onRetry(message)
                // The sleep blocks the calling thread for the whole wait.
                Thread.sleep(backoff.toMillis())
                backoff = backoff.multipliedBy(2)
            }
        }

        throw IllegalArgumentException(
            "GraphQL request to ${endpoints.graphQlUrl} still failing after $maxAttempts attempts. " +
                "Last failure — $lastFailure"
        )
    }

    /**
     * Returns the `data` object, or fails with the GraphQL `errors` translated for the user.
     */
    private fun dataOf(raw: String): JsonObject {
        // Gson returns null for an empty body, which reaches the elvis. Malformed text throws
        // Gson's own parse exception instead.
        val root = gson.fromJson(raw, JsonObject::class.java)
            ?: throw IllegalArgumentException("LeanIX returned a body that is not JSON: ${raw.take(500)}")

        val errors = root.getAsJsonArray("errors")
        // An empty `errors` array counts as success. A non-empty one fails the call even when
        // `data` is present as well.
        if (errors != null && !errors.isEmpty) {
            val messages = errors.mapNotNull {
                // Entries without a `message` member are left out of the joined text.
                it.asJsonObject?.get("message")?.asString
            }
            throw IllegalArgumentException(
                "LeanIX rejected the query: ${messages.joinToString("; ").take(1000)}. " +
                    "Field and relation names are defined per workspace — run 'print-query' " +
                    "and try it in the workspace's GraphiQL to see which names it has."
            )
        }

        // A response with no `data` member fails here rather than returning an empty result.
        return root.getAsJsonObject("data")
            ?: throw IllegalArgumentException("LeanIX returned no data object: ${raw.take(500)}")
    }
}
