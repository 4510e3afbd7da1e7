/*
 * One test per leanix-pull subcommand, each run through CliRunner and App the way Main runs them,
 * against the LeanIX stand-in from stubs/leanix started in-process on a free port.
 */
package archi.linked.leanix.pull

import archi.linked.converter.core.cli.CliRunner
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LeanIxPullJobsTest {

    @TempDir
    lateinit var dir: File

    private fun connection(): Array<String> {
        return arrayOf(
            "--subdomain", "demo", "--api-token", StandInFixture.TOKEN,
            "--token-url", StandInFixture.url("/services/mtm/v1/oauth2/token"),
            "--graphql-url", StandInFixture.url("/services/pathfinder/v1/graphql"),
            "--bookmarks-url", StandInFixture.url("/services/pathfinder/v1/bookmarks"),
            "--workspace-url", StandInFixture.url("/demo"),
        )
    }

    /**
     * Runs in-process and returns the exit code instead of exiting.
     */
    private fun run(vararg args: String): Int = CliRunner.run(App(), arrayOf(*args))

    private fun json(file: File): JsonObject = Gson().fromJson(file.readText(), JsonObject::class.java)

    @Test
    fun `introspect writes a pull configuration from the workspace schema`() {
        val config = File(dir, "pull.yml")
        val schema = File(dir, "schema.json")
        // --save-schema keeps the raw introspection answer next to the config written by -o.
        assertEquals(0, run("introspect", *connection(), "-o", config.path, "--save-schema", schema.path))
        assertTrue(json(schema).has("__schema"))
        val written = PullConfig.loadOrDefaults(config)
        // Sorted before comparing, so only the set of types from the workspace schema is checked
        // and not their order.
        assertEquals(
            listOf("Application", "BusinessCapability", "DataObject", "ITComponent", "Interface"),
            written.types.map { it.name }.sorted(),
        )
    }

    @Test
    fun `pull writes the export and an index beside it`() {
        val export = File(dir, "factsheets.json")
        assertEquals(0, run("pull", *connection(), "-o", export.path, "--write-index"))
        val written = json(export)
        assertEquals(8, written.getAsJsonArray("factSheets").size())
        assertEquals("demo", written.getAsJsonObject("workspace")["name"].asString)
        // The index is written beside the export, and its id joins leanix- with the workspace
        // name.
        assertTrue(File(dir, "factsheet-index.yaml").readText().contains("id: leanix-demo"))
    }

    @Test
    fun `pull --if-pending pulls after a recorded webhook and clears the queue`() {
        val queue = File(dir, "webhooks.jsonl")
        val export = File(dir, "factsheets.json")
        // The queue file does not exist yet, which counts as empty: exit code 0 and no export.
        assertEquals(0, run("pull", *connection(), "-o", export.path, "--if-pending", queue.path))
        assertFalse(export.exists(), "an empty queue pulls nothing")

        val payload = File(dir, "payload.json").apply { writeText("""{"type":"FactSheetUpdatedEvent"}""") }
        assertEquals(0, run("ingest-webhook", "--payload", payload.path, "--queue", queue.path))
        // With one recorded change the pull runs, limited to the three Applications, and the queue
        // is cleared afterwards.
        assertEquals(0, run("pull", *connection(), "-o", export.path, "--type", "Application", "--if-pending", queue.path))
        assertEquals(3, json(export).getAsJsonArray("factSheets").size())
        assertFalse(queue.exists())
    }

    @Test
    fun `pull-diagrams writes visualizer bookmarks and their index`() {
        val export = File(dir, "diagrams.json")
        assertEquals(0, run("pull-diagrams", *connection(), "-o", export.path, "--write-index", "--fail-on-empty"))
        val diagrams = json(export).getAsJsonArray("diagrams")
        assertEquals(3, diagrams.size())
        assertTrue(File(dir, "diagram-index.yaml").readText().contains(diagrams[0].asJsonObject["id"].asString))
    }

    @Test
    fun `print-query prints one query per type without a workspace`() {
        val out = ByteArrayOutputStream()
        val previous = System.out
        // Output is captured to read the printed queries; the finally restores System.out even
        // when the run throws.
        System.setOut(PrintStream(out, true))
        // No connection options are passed: printing queries needs no workspace.
        val rc = try { run("print-query", "--type", "Application,Interface") } finally { System.setOut(previous) }
        assertEquals(0, rc)
        val text = out.toString()
        // Types come comma-separated in one option, and each gets its own headed query.
        assertTrue(text.contains("# ── Application") && text.contains("# ── Interface"))
        assertTrue(text.contains("allFactSheets"))
    }

    @Test
    fun `write-index points a new index at an existing export and leaves it alone after`() {
        val export = File(dir, "factsheets.json").apply {
            // A minimal export: only the workspace name and the types are needed to write an
            // index.
            writeText("""{"workspace":{"name":"acme"},"factSheetTypes":["Application"]}""")
        }
        val index = File(dir, "factsheet-index.yaml")
        assertEquals(0, run("write-index", "-e", export.path, "--model-id", "acme-model"))
        val text = index.readText()
        // The title is built from the workspace name, and the export is referred to by file name
        // alone, as it sits beside the index.
        assertTrue(text.contains("id: acme-model") && text.contains("LeanIX — acme") && text.contains("file: factsheets.json"))

        assertEquals(0, run("write-index", "-e", export.path, "--model-id", "other"))
        // A second run with another id leaves the existing index byte for byte the same.
        assertEquals(text, index.readText())
    }

    @Test
    fun `ingest-webhook records the event and refuses a blank payload`() {
        val queue = File(dir, "webhooks.jsonl")
        val payload = File(dir, "payload.json").apply {
            writeText("""{"type":"FACT_SHEET_UPDATED","factSheet":{"id":"fs-1","type":"Application"}}""")
        }
        assertEquals(0, run("ingest-webhook", "--payload", payload.path, "--queue", queue.path))
        val change = WebhookQueue.read(queue).single()
        // The event, fact sheet id and type are taken from the payload's top level.
        assertEquals(listOf("FACT_SHEET_UPDATED", "fs-1", "Application"), listOf(change.event, change.factSheetId, change.factSheetType))

        payload.writeText("  ")
        // A blank payload and one that is not a JSON object both fail with exit code 2 and record
        // nothing, so the queue still holds a single change.
        assertEquals(2, run("ingest-webhook", "--payload", payload.path, "--queue", queue.path))
        payload.writeText("[1]")
        assertEquals(2, run("ingest-webhook", "--payload", payload.path, "--queue", queue.path))
        assertEquals(1, WebhookQueue.read(queue).size)
    }
}
