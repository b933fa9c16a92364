/*
 * Checks Parse's readers for sessions, measurement specs, steps, row details and error bodies,
 * including the fallbacks for malformed input.
 */
package ru.elvavo.mobile.api

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ParseTest {
    private fun j(s: String) = JSONObject(s)
    /**
     * Builds a minimal step JSON; extra is appended inside the object for extra keys.
     */
    private fun step(id: String, pos: Int, extra: String = "") = """{"id":"$id","position":$pos,"action":"a"$extra}"""

    @Test fun `session requires Bearer`() {
        // This string ends right before the tokenType value, so each assertion supplies its own
        // value.
        val s = """{"accessToken":"at","expiresIn":60,"refreshToken":"rt","user":{"id":"u","email":"e","name":"n"},"tokenType":"""
        assertEquals("at", Parse.session(j(s + "\"Bearer\"}")).accessToken)
        // The token type must match "Bearer" exactly; a lowercase value is refused.
        assertThrows(IllegalArgumentException::class.java) { Parse.session(j(s + "\"bearer\"}")) }
        assertThrows(IllegalArgumentException::class.java) { Parse.session(j(s + "\"MAC\"}")) }
    }

    @Test fun `measure tolerance`() {
        assertEquals(MeasureSpec.Tolerance("В", 3.5, 0.5), Parse.measure(j("""{"kind":"tolerance","unit":"В","expected":3.5,"tolerance":0.5}""")))
    }

    @Test fun `measure grid`() {
        assertEquals(MeasureSpec.Grid("см", listOf(MeasureSpec.GridRow("M", 50.0, 1.0))),
            Parse.measure(j("""{"kind":"grid","unit":"см","rows":[{"variant":"M","expected":50,"tolerance":1}]}""")))
    }

    @Test fun `measure range with open side`() {
        // A missing side and an explicit null side both become null.
        assertEquals(MeasureSpec.Range("Вт", 70.0, null), Parse.measure(j("""{"kind":"range","unit":"Вт","min":70}""")))
        assertEquals(MeasureSpec.Range("мс", null, 2.0), Parse.measure(j("""{"kind":"range","unit":"мс","min":null,"max":2}""")))
    }

    @Test fun `measure unknown kind refused`() {
        assertThrows(IllegalArgumentException::class.java) { Parse.measure(j("""{"kind":"ratio","unit":"%"}""")) }
    }

    @Test fun `rowDetail sorts steps by position`() {
        val d = Parse.rowDetail(j("""{"runId":"r","caseId":"c","caseKey":"K-1","title":"t","result":"untested",
            "resultVersion":3,"spentSeconds":0,"stepResults":[],"bugs":[],
            "steps":[${step("c", 3)},${step("a", 1)},${step("b", 2)}]}"""))
        assertEquals(listOf("a", "b", "c"), d.steps.map { it.id })
    }

    @Test fun `step reads measure or its absence`() {
        assertEquals(MeasureSpec.Range("мс", null, 2.0), Parse.step(j(step("s", 1, ""","measure":{"kind":"range","unit":"мс","max":2}"""))).measure)
        assertNull(Parse.step(j(step("s", 1, ""","measure":null"""))).measure)
        // The spec is null both when "measure" is null and when the key is absent.
        assertNull(Parse.step(j(step("s", 1))).measure)
    }

    @Test fun `error with JSON body`() {
        val e = Parse.error(409, """{"error":{"code":"result_conflict","message":"m","details":{"v":4}}}""")
        assertEquals(409, e.status)
        assertEquals("result_conflict", e.code)
        assertEquals("m", e.message)
        assertEquals(4, e.details!!.getInt("v"))
    }

    @Test fun `error without JSON body`() {
        // Without an error object that has a code, every body gets the code bad_response and keeps
        // the HTTP status.
        for (body in listOf("", "<html>502</html>", """{"message":"m"}""", """{"error":{"message":"m"}}""")) {
            val e = Parse.error(502, body)
            assertEquals(502, e.status)
            assertEquals("bad_response", e.code)
        }
    }

    @Test fun `error with no message`() {
        val e = Parse.error(400, """{"error":{"code":"validation"}}""")
        assertEquals("validation", e.code)
        // A missing message becomes an empty string.
        assertEquals("", e.message)
    }
}
