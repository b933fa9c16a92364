/*
 * Checks how Bodies validates its input and shapes the JSON it builds. Several tests compare whole
 * toString output, which fixes both the keys present and their order.
 */
package ru.elvavo.mobile.api

import org.junit.Assert.*
import org.junit.Test
import ru.elvavo.mobile.api.Bodies.StepMark

class BodiesTest {
    /**
     * Builds a runBug body with n small attachments named f0, f1 and so on; the other fields stay
     * null.
     */
    private fun bug(title: String? = null, actual: String? = null, n: Int = 0) =
        Bodies.runBug(null, title, actual, null, null, null, List(n) { Bodies.Attachment("f$it", "image/jpeg", "AA==") })

    @Test fun `negative baseVersion refused`() {
        // Zero is the lowest accepted baseVersion.
        assertThrows(IllegalArgumentException::class.java) { Bodies.recordResult(-1, result = "passed") }
        assertEquals(0, Bodies.recordResult(0, result = "passed").getInt("baseVersion"))
    }

    @Test fun `empty write refused`() {
        // A note without writeNote counts as nothing to write, so this body is refused.
        assertThrows(IllegalArgumentException::class.java) { Bodies.recordResult(1, note = "n") }
    }

    @Test fun `step marked twice refused`() {
        // Step "a" appears twice with different fields, which is still refused.
        assertThrows(IllegalArgumentException::class.java) {
            Bodies.recordResult(1, listOf(StepMark("a", "passed"), StepMark("b", "failed"), StepMark("a", value = 1.0)))
        }
    }

    @Test fun `writeNote with null note sends empty note`() {
        // Even with a null note, writeNote puts "note" in the body as an empty string.
        assertEquals("""{"baseVersion":1,"note":""}""", Bodies.recordResult(1, writeNote = true).toString())
    }

    @Test fun `optional keys left out`() {
        // Null step fields are omitted, and "x" is dropped because writeNote is off.
        val body = Bodies.recordResult(2, listOf(StepMark("s", "passed"), StepMark("t", value = 1.5, note = "n")), note = "x")
        assertEquals("""{"baseVersion":2,"steps":[{"stepId":"s","status":"passed"},{"stepId":"t","value":1.5,"note":"n"}]}""", body.toString())
    }

    @Test fun `mark without status or value refused`() {
        // A mark needs a status or a value; a note alone is not enough.
        assertThrows(IllegalArgumentException::class.java) { StepMark("s", note = "n") }
    }

    @Test fun `mark with non-finite value refused`() {
        assertThrows(IllegalArgumentException::class.java) { StepMark("s", value = Double.NaN) }
        assertThrows(IllegalArgumentException::class.java) { StepMark("s", "passed", Double.POSITIVE_INFINITY) }
    }

    @Test fun `at most five attachments`() {
        // Five attachments pass and a sixth throws.
        assertEquals(5, bug(n = 5).getJSONArray("attachments").length())
        assertThrows(IllegalArgumentException::class.java) { bug(n = 6) }
    }

    @Test fun `title and actual trimmed, blank dropped`() {
        val body = bug("  Падение \n", "\t краш ")
        assertEquals("Падение", body.getString("title"))
        assertEquals("краш", body.getString("actual"))
        // When both title and actual are blank, neither key is written and the body is empty.
        assertEquals("{}", bug("   ", " ").toString())
    }

    @Test fun `title cut to 255 chars`() {
        // The title is trimmed first and then cut, so 300 characters after a space become exactly
        // 255.
        assertEquals("a".repeat(255), bug(" " + "a".repeat(300)).getString("title"))
        assertEquals("b".repeat(255), bug("b".repeat(255)).getString("title"))
    }

    @Test fun `severity environment platform untrimmed`() {
        // These three fields are passed through as given, even when empty.
        for (v in listOf("", " major ")) assertEquals("""{"severity":"$v","environment":"$v","platform":"$v"}""",
            Bodies.runBug(null, null, null, v, v, v, emptyList()).toString())
    }

    @Test fun `no attachments key for empty list`() {
        assertFalse(bug("t").has("attachments"))
    }
}
