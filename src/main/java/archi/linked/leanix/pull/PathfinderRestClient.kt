/*
 * Sends bearer-authenticated GETs and parses each 200 body as a JSON object. get builds the target
 * URL once and then loops up to maxAttempts times. A 429 or 5xx response sleeps and doubles the
 * backoff before the next try, and any other non-200 status throws at once with a hint. When the
 * attempts run out, it throws with the last failure.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import org.slf4j.LoggerFactory

/**
 * Authenticated JSON GETs against LeanIX's Pathfinder REST API, with light resilience.
 *
 * Rate limits (`429`) and server errors are retried with a doubling backoff. Other failures,
 * auth failures included, are not retried.
 */
class PathfinderRestClient(
    private val accessToken: String,
    private val client: HttpClient = LeanIxAuth.defaultClient(),
    private val maxAttempts: Int = 4,
    private val initialBackoff: Duration = Duration.ofSeconds(2),
    /** Reports a retry as it happens. */
    private val onRetry: (String) -> Unit = {}
) {
    private val log = LoggerFactory.getLogger(PathfinderRestClient::class.java)
    private val gson = Gson()

    fun get(url: String, query: Map<String, String> = emptyMap()): JsonObject {
        // The query map is appended as an encoded query string, and the url is assumed to carry no
        // query of its own.
        val target = if (query.isEmpty()) url else "$url?${encode(query)}"
        var backoff = initialBackoff
        var lastFailure = ""
        // With the defaults, 4 attempts and 2s, the waits are 2s, 4s and 8s, and there is no sleep
        // after the final attempt.
        repeat(maxAttempts) { attempt ->
            val request = HttpRequest.newBuilder(URI(target))
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build()
            // Exceptions from send, such as I/O errors or the two-minute timeout, propagate at
            // once and are not retried.
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val status = response.statusCode()
            // Because repeat is inline, this return leaves get itself, not just the current
            // attempt.
            if (status == 200) return objectOf(response.body(), target)

            // The body is cut to 500 characters so that a large error page does not flood the
            // message.
            lastFailure = "HTTP $status: ${response.body().take(500)}"
            val retryable = status == 429 || status >= 500
            if (!retryable) {
                val hint = when (status) {
                    401 -> " — the access token was rejected."
                    403 -> " — the token was accepted but is not permitted to read this resource. " +
                        "Bookmark access is granted separately from fact sheet access, so a token " +
                        "that pulls the inventory can still be refused diagrams. Check the " +
                        "technical user's role in the workspace."
                    404 -> " — no such resource. If this is a dedicated or regional instance, " +
                        "its paths may differ; override the URL rather than the subdomain."
                    else -> ""
                }
                throw IllegalArgumentException("GET $target failed with $lastFailure$hint")
            }
            // This guard skips the sleep on the last attempt, so the loop falls through to the
            // final throw without waiting.
            if (attempt < maxAttempts - 1) {
                val message = "LeanIX returned HTTP $status; retrying in ${backoff.toSeconds()}s " +
                    "(attempt ${attempt + 2} of $maxAttempts)."
                log.warn(message)
                onRetry(message)
                Thread.sleep(backoff.toMillis())
                backoff = backoff.multipliedBy(2)
            }
        }
        // This is reached only when every attempt ended in a retryable status.
        throw IllegalArgumentException("GET $target still failing after $maxAttempts attempts. " +
            "Last failure — $lastFailure")
    }

    // A null result, which Gson gives for an empty body, is turned into an error naming the URL.
    private fun objectOf(raw: String, target: String): JsonObject =
        gson.fromJson(raw, JsonObject::class.java)
            ?: throw IllegalArgumentException("GET $target returned a body that is not a JSON object: ${raw.take(500)}")

    // Each key and value is form-encoded in UTF-8, so a space becomes "+". The map's iteration
    // order sets the order of the parameters.
    private fun encode(query: Map<String, String>): String =
        query.entries.joinToString("&") { (key, value) ->
            "${enc(key)}=${enc(value)}"
        }

    private fun enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8)
}
