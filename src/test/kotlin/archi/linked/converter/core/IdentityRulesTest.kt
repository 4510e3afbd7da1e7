/*
 * The rules that keep published identities stable: declared ids, the identity lock and the
 * lifecycle states it holds each source to.
 */
package archi.linked.converter.core

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Exercises the identity rules through their accept and refuse cases. The lock tests write a lock
 * to the temporary directory and reopen it with IdentityLock.at, so each check runs against what
 * was persisted rather than against in-memory state. The declared-id test shows that a missing id
 * falls back to the file stem unvalidated, while a declared id must match the id pattern. The
 * lifecycle test shows that a run's states are whatever is not excluded, and that excluding
 * everything is an error.
 */
class IdentityRulesTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `a declared id is validated, a missing one falls back to the stem with a warning`() {
        // The space in this stem checks that the fallback id is not validated against the id
        // pattern.
        val input = File("models/My Model.yaml")
        // The declared id is trimmed before it is checked.
        assertEquals("shop", DeclaredIdentity.modelId(" shop ", input, requireDeclared = true))
        // Capital letters and "!" fall outside the id pattern, and the requireDeclared flag does
        // not change that.
        assertThrows<IllegalArgumentException> { DeclaredIdentity.modelId("Shop!", input, requireDeclared = false) }
        // A blank declared id counts as missing, and requireDeclared then refuses it.
        assertThrows<IllegalArgumentException> { DeclaredIdentity.modelId("  ", input, requireDeclared = true) }
        val warnings = mutableListOf<String>()
        assertEquals("My Model", DeclaredIdentity.modelId(null, input, false) { warnings += it })
        assertEquals(1, warnings.size)
        // A blank view id counts as absent.
        assertNull(DeclaredIdentity.viewId(" ", input))
        assertThrows<IllegalArgumentException> { DeclaredIdentity.viewId("View", input) }
    }

    @Test
    fun `the lock accepts declared former ids and refuses undeclared changes`() {
        val file = File(dir, IdentityLock.FILE_NAME)
        IdentityLock.at(file).apply {
            assertTrue(isNew)
            reconcile("a.yaml", "m1", "v1", state = LifecycleState.PUBLISH)
            write()
        }
        val lock = IdentityLock.at(file)
        assertFalse(lock.isNew)
        // A changed model id with no view id fails, and the message names both the published model
        // id 'm1' and the view id.
        val changed = assertThrows<IllegalArgumentException> { lock.reconcile("a.yaml", "m2", null) }
        assertTrue(changed.message!!.contains("model id was published as 'm1'") && changed.message!!.contains("view id"))
        // Declaring the old ids as former ids accepts the move.
        lock.reconcile("a.yaml", "m2", "v2", formerModelIds = listOf("m1"), formerViewIds = listOf("v1"))
        // allowChange accepts an undeclared move from m2 to m3.
        lock.reconcile("a.yaml", "m3", "v3", allowChange = true)
        // A different path is judged on its own entry.
        lock.reconcile("b.yaml", "other", null)
    }

    @Test
    fun `the lock refuses an illegal state change even when ids may change`() {
        val file = File(dir, IdentityLock.FILE_NAME)
        IdentityLock.at(file).apply { reconcile("a.yaml", "m1", null, state = LifecycleState.PUBLISH); write() }
        val lock = IdentityLock.at(file)
        // allowChange does not cover state: moving from PUBLISH to DRAFT is still refused.
        assertThrows<IllegalArgumentException> {
            lock.reconcile("a.yaml", "m1", null, state = LifecycleState.DRAFT, allowChange = true)
        }
        lock.reconcile("a.yaml", "m1", null, state = LifecycleState.DRAFT, allowStateChange = true)
    }

    @Test
    fun `a withheld published source is reported and its new state locked`() {
        val file = File(dir, IdentityLock.FILE_NAME)
        IdentityLock.at(file).apply { reconcile("d/a.yaml", "m1", "v1", state = LifecycleState.PUBLISH); write() }
        val lock = IdentityLock.at(file)
        // "./d/a.yaml" matches the locked "d/a.yaml". Only that entry yields an event; the new
        // draft source is not locked.
        val events = lock.reconcileWithheld(
            listOf(
                ModelMetadata("m1", "./d/a.yaml", state = LifecycleState.DEPRECATED),
                ModelMetadata("new", "d/new.yaml", state = LifecycleState.DRAFT),
            ),
        )
        assertEquals(1, events.size)
        lock.write()
        val text = file.readText()
        // The new state is stored and the view id is kept.
        assertTrue(text.contains("status: deprecated") && text.contains("view: v1"))
        assertFalse(text.contains("new.yaml"))
        // Once deprecated, the source may not return to DRAFT.
        assertThrows<IllegalArgumentException> {
            IdentityLock.at(file).reconcileWithheld(listOf(ModelMetadata("m1", "d/a.yaml", state = LifecycleState.DRAFT)))
        }
    }

    @Test
    fun `a run's states come from what is excluded, and never from nothing`() {
        // Excluding draft, in_review and published leaves deprecated and archived, with
        // comma-joined entries and any letter case accepted.
        assertEquals(
            setOf(LifecycleState.DEPRECATED, LifecycleState.ARCHIVED),
            LifecycleState.selection(listOf("draft, in_review", "Published")),
        )
        // Excluding the accepted states leaves nothing, which is refused.
        assertThrows<IllegalArgumentException> { LifecycleState.selection(listOf(LifecycleState.accepted)) }
        assertThrows<IllegalArgumentException> { LifecycleState.selection(listOf("final")) }
        // OBSOLETE parses, trimmed and in any case, as DEPRECATED.
        assertEquals(LifecycleState.DEPRECATED, LifecycleState.parseOrNull(" OBSOLETE "))
        assertFalse(LifecycleState.DRAFT.canMoveTo(LifecycleState.PUBLISH))
        // A state may move to itself, as ARCHIVED to ARCHIVED shows.
        assertTrue(LifecycleState.ARCHIVED.canMoveTo(LifecycleState.ARCHIVED))
    }
}
