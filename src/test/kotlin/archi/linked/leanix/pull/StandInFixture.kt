/*
 * Test helper: one LeanIX stand-in from stubs/leanix, started on a free port when a test first asks
 * for it and shared by every test in the run.
 */
package archi.linked.leanix.pull

import java.io.File
import stubs.leanix.LeanIxStandIn

object StandInFixture {
    const val TOKEN = "secret-token"

    private val server by lazy { LeanIxStandIn(File("stubs/leanix/data"), TOKEN).start(0) }

    fun url(path: String): String = "http://localhost:${server.address.port}$path"
}
