/*
 * The rules the leanix-pull jobs rest on: token refusal, GraphQL paging, fact sheet mapping and
 * the webhook queue. Paging and refusal run against the LeanIX stand-in from stubs/leanix.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LeanIxPullRulesTest {

    @TempDir
    lateinit var dir: File

    private fun endpoints(): LeanIxEndpoints {
        return LeanIxEndpoints.of(
            "demo",
            tokenUrl = StandInFixture.url("/services/mtm/v1/oauth2/token"),
            graphQlUrl = StandInFixture.url("/services/pathfinder/v1/graphql"),
        )
    }

    private fun json(text: String): JsonObject = Gson().fromJson(text, JsonObject::class.java)

    @Test
    fun `a refused or unreachable token endpoint is a user error`() {
        val refused = assertThrows<IllegalArgumentException> { LeanIxAuth.accessToken(endpoints(), "wrong") }
        assertTrue(refused.message!!.contains("HTTP 401"))
        // Nothing answers at this address, so the connection itself fails and must be reported as
        // a user error, not thrown raw.
        val closed = endpoints().copy(tokenUrl = "http://localhost:1/token")
        assertTrue(assertThrows<IllegalArgumentException> { LeanIxAuth.accessToken(closed, "x") }.message!!.startsWith("Cannot reach"))
    }

    @Test
    fun `a pull follows the cursor over every page`() {
        val endpoints = endpoints()
        val client = GraphQlClient(endpoints, LeanIxAuth.accessToken(endpoints, StandInFixture.TOKEN))
        // A page size of one over the three Applications forces three round trips through the
        // cursor.
        val config = PullConfig.loadOrDefaults(null).onlyTypes(listOf("Application")).copy(pageSize = 1).validated()
        val result = FactSheetPull(client, config).run().single()
        assertEquals(3, result.pages)
        assertEquals(3, result.totalCount)
        assertEquals(listOf("CRM", "Order Portal", "Legacy Billing"), result.records.map { it.name })
    }

    @Test
    fun `a node maps to a record, and one without an id is dropped`() {
        // "missing" is absent from the node, and category is also the sub-type field.
        val type = PullConfig.TypeSelection(
            "Application", fields = listOf("category", "aliases", "missing"),
            relations = listOf("relToChild"), subTypeField = "category",
        )
        val node = json(
            """{"id":" a1 ","name":"CRM","category":"Business","aliases":["x",{},"y"],
               "completion":{"completion":0.5},
               "lifecycle":{"phases":[{"phase":"active","startDate":"2020-01-01"},{"startDate":"2021-01-01"}]},
               "tags":[{"name":"Cloud","tagGroup":{"name":"Hosting"}},{"id":"t2"}],
               "subscriptions":{"edges":[{"node":{"type":"RESPONSIBLE"}},{"node":{"user":{"email":"o@x"}}}]},
               "relToChild":{"edges":[{"node":{"id":"r1","factSheet":{"id":"c1","type":"Application"}}},{"node":{"id":"r2"}}]}}""",
        )
        // Expected: the id is trimmed from " a1 "; category becomes the sub-type and stays out of
        // fields; the non-string {} is dropped from aliases, which join as "x; y"; the phase with
        // no name, the tag with no name, the subscription with no user and the relation with no
        // fact sheet are all dropped.
        val record = FactSheetMapper.map(node, type)!!
        assertEquals("a1", record.id)
        assertEquals("Application", record.type)
        assertEquals("Business", record.subType)
        assertEquals(mapOf("aliases" to "x; y"), record.fields)
        assertEquals(0.5, record.completion)
        assertEquals(LeanIxExport.Lifecycle(null, listOf(LeanIxExport.Phase("active", "2020-01-01"))), record.lifecycle)
        assertEquals(listOf(LeanIxExport.Tag(null, "Cloud", "Hosting")), record.tags)
        assertEquals(listOf(LeanIxExport.Subscription("o@x", null, emptyList())), record.subscriptions)
        assertEquals(listOf("c1"), record.relations.map { it.targetId })

        // An id of spaces counts as no id and drops the node.
        assertNull(FactSheetMapper.map(json("""{"id":"  ","name":"x"}"""), type))
    }

    @Test
    fun `the webhook queue finds fields in each payload shape and skips unreadable lines`() {
        // The folder q does not exist yet, so the first append must create it.
        val queue = File(dir, "q/webhooks.jsonl")
        val at = Instant.parse("2026-01-01T00:00:00Z")
        // eventType wins over event.type, the id is found under data.factSheet, and a blank type
        // becomes null.
        WebhookQueue.append(queue, json("""{"eventType":"X","event":{"type":"Y"},"data":{"factSheet":{"id":"d1","type":" "}}}"""), at)
        // With no eventType, event.type is used; a numeric factSheetId 42 is read as the string
        // "42".
        WebhookQueue.append(queue, json("""{"event":{"type":"Y"},"factSheet":{"factSheetId":42}}"""), at)
        // Text that is not JSON, a JSON array and a blank line must all be skipped by read.
        queue.appendText("not json\n[1]\n\n")

        // Each change carries the instant given to append, written in ISO form.
        assertEquals(
            listOf(
                WebhookQueue.Change("2026-01-01T00:00:00Z", "X", "d1", null),
                WebhookQueue.Change("2026-01-01T00:00:00Z", "Y", "42", null),
            ),
            WebhookQueue.read(queue),
        )
        WebhookQueue.clear(queue)
        // After clear, reading gives an empty list rather than failing.
        assertEquals(emptyList<WebhookQueue.Change>(), WebhookQueue.read(queue))
    }
}
