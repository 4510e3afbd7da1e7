/*
 * The core library's convert and validate jobs, run through the example converter's commands and
 * CliRunner the way its main runs them, on copies of examples/data and the assets in stubs/assets.
 */
package archi.linked.example

import archi.linked.converter.core.cli.CliRunner
import java.io.File
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExampleJobsTest {

    @TempDir
    lateinit var dir: File

    /**
     * Gives back the exit code, as the real main would, instead of exiting the JVM.
     */
    private fun run(vararg args: String): Int = CliRunner.run(ExampleApp(), arrayOf(*args))

    private fun convert(output: String): Int {
        val data = File("examples/data")
        // The inputs are copied so that the identity lock, which the first test reads from the
        // temporary folder, is not written into examples/data.
        listOf("shop.yaml", "diagrams-index.yaml").forEach { File(data, it).copyTo(File(dir, it)) }
        return run(
            "convert", File(dir, "shop.yaml").path, "--base-iri", "https://example.org/models/",
            "--diagrams-index", File(dir, "diagrams-index.yaml").path,
            "-o", output,
        )
    }

    /**
     * Offline, the validator must take its assets from the given folder; the report always goes to
     * report.ttl in the temporary folder.
     */
    private fun validate(input: File, assets: String = "stubs/assets"): Int =
        run("validate", "-i", input.path, "--asset-dir", assets, "--offline", "-r", File(dir, "report.ttl").path)

    @Test
    fun `convert writes the model, its view graph and the identity lock`() {
        val full = File(dir, "shop.trig")
        assertEquals(0, convert(full.path))

        val vf = SimpleValueFactory.getInstance()
        val model = full.inputStream().use { Rio.parse(it, RDFFormat.TRIG) }
        // The base ends in a slash and the model lives under example/shop/ below it.
        val ns = "https://example.org/models/example/shop/"
        assertTrue(model.contains(vf.createIRI(ns + "element/customer"), null, null))
        // Views are written to their own named graph, which is why the output is TriG.
        assertTrue(model.contexts().contains(vf.createIRI(ns + "graph/views")))
        assertTrue(File(dir, "identity-lock.yaml").readText().contains("model: shop"))

        val shop = File(dir, "shop.yaml").path
        // Two input files with one --model-id is a usage error and gives exit code 2.
        assertEquals(2, run("convert", shop, shop, "--model-id", "x", "-o", File(dir, "twice.trig").path))
    }

    @Test
    fun `validate passes converted output and reports violations in a broken file`() {
        val converted = File(dir, "shop.ttl")
        // The :no-diagrams suffix selects a profile, so the view must be absent from the Turtle
        // output.
        assertEquals(0, convert("${converted.path}:no-diagrams"))
        val vf = SimpleValueFactory.getInstance()
        val architecture = converted.inputStream().use { Rio.parse(it, RDFFormat.TURTLE) }
        assertFalse(architecture.contains(vf.createIRI("https://example.org/models/example/shop/view/overview"), null, null))
        assertEquals(0, validate(converted))
        // Violations give exit code 1, distinct from the usage error code 2, and the report lists
        // them.
        assertEquals(1, validate(File("examples/data/broken.ttl")))
        assertTrue(File(dir, "report.ttl").readText().contains("ValidationResult"))
    }

    @Test
    fun `validate offline without a cached asset fails with exit code 2`() {
        // The asset folder does not exist, so nothing is cached for an offline run.
        assertEquals(2, validate(File("examples/data/broken.ttl"), File(dir, "empty").path))
    }
}
