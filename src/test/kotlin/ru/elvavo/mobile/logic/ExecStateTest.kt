/*
 * Checks how ExecState reacts to 409 errors, how applied and reloaded treat the conflict flag, and
 * how progress is counted.
 */
package ru.elvavo.mobile.logic

import org.junit.Assert.*
import org.junit.Test
import ru.elvavo.mobile.api.*

class ExecStateTest {
    // Builds a row whose steps take positions 1 to n, with each id in done marked passed; version
    // becomes resultVersion.
    private fun row(version: Int = 1, steps: List<String> = emptyList(), done: List<String> = emptyList()) =
        RowDetail("r", "c", "K-1", "t", null, steps.mapIndexed { i, id -> Step(id, i + 1, "a", null, null, null) },
            "untested", version, null, done.map { StepResult(it, "passed", null, null) }, 0, emptyList())

    @Test fun `result_conflict sets conflict`() {
        val s = ExecState(row(), true)
        // A non-null message means the error was handled.
        assertNotNull(s.failed(ApiException(409, "result_conflict", "")))
        assertTrue(s.conflict)
        assertFalse(s.readOnly)
        assertFalse(s.canWrite)
    }

    @Test fun `run_finished sets read-only`() {
        val s = ExecState(row(), true)
        assertNotNull(s.failed(ApiException(409, "run_finished", "")))
        assertTrue(s.readOnly)
        assertFalse(s.conflict)
        assertFalse(s.canWrite)
    }

    @Test fun `other errors change nothing`() {
        val s = ExecState(row(), true)
        assertNull(s.failed(ApiException(409, "validation", "")))
        assertNull(s.failed(ApiException(500, "result_conflict", "")))
        // Both conditions are needed: status 409 and a known code.
        assertNull(s.failed(ApiException(422, "run_finished", "")))
        assertTrue(s.canWrite)
    }

    @Test fun `reloaded clears conflict, applied does not`() {
        val s = ExecState(row(1), true)
        s.failed(ApiException(409, "result_conflict", ""))
        // applied moves baseVersion to 2 but keeps the conflict set.
        s.applied(row(2))
        assertEquals(2, s.baseVersion)
        assertTrue(s.conflict)
        s.reloaded(row(3))
        assertEquals(3, s.baseVersion)
        assertFalse(s.conflict)
        assertTrue(s.canWrite)
    }

    @Test fun `progress counts only current steps`() {
        // "x" is not a step of this row, so only "a" counts: 1 of 3.
        assertEquals("1 из 3 шагов", ExecState(row(steps = listOf("a", "b", "c"), done = listOf("a", "x")), true).progress())
    }
}
