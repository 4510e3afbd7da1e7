/*
 * Exchanges a technical user's API token for a short-lived access token at the workspace's OAuth2
 * token endpoint, and supplies the HTTP client every LeanIX call shares. A refused token, an
 * answer without an access token and an endpoint that cannot be reached all end in an
 * IllegalArgumentException, which CliRunner reports as one line.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Base64

/** The client-credentials grant LeanIX uses: `apitoken:<token>` in, a bearer token out. */
object LeanIxAuth {

    fun defaultClient(): HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The bearer token for [apiToken], obtained from [LeanIxEndpoints.tokenUrl]. */
    fun accessToken(endpoints: LeanIxEndpoints, apiToken: String, client: HttpClient = defaultClient()): String {
        val basic = Base64.getEncoder().encodeToString("apitoken:$apiToken".toByteArray(StandardCharsets.UTF_8))
        val request = HttpRequest.newBuilder(URI(endpoints.tokenUrl))
            .header("Authorization", "Basic $basic")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .timeout(Duration.ofMinutes(1))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
            .build()
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IllegalArgumentException("Cannot reach the LeanIX token endpoint ${endpoints.tokenUrl}: ${e.message ?: e.javaClass.simpleName}", e)
        }
        val status = response.statusCode()
        require(status == 200) {
            "The LeanIX token endpoint ${endpoints.tokenUrl} refused the API token (HTTP $status)" +
                if (status == 401 || status == 403) ". Check LEANIX_API_TOKEN or --api-token." else ": ${response.body().take(500)}"
        }
        val token = runCatching { Gson().fromJson(response.body(), JsonObject::class.java) }.getOrNull()
            ?.get("access_token")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        return requireNotNull(token) {
            "The LeanIX token endpoint ${endpoints.tokenUrl} answered without an access_token: ${response.body().take(500)}"
        }
    }
}
