/*
 * Checks how Server.normalize turns user input into an https API root and which inputs it refuses,
 * with the message for each.
 */
package ru.elvavo.mobile.api

import org.junit.Assert.*
import org.junit.Test

class ServerTest {
    private fun refused(msg: String, vararg inputs: String) = inputs.forEach {
        // The input itself is the assertion message, so a failure shows which value was not
        // refused.
        assertEquals(it, msg, assertThrows(IllegalArgumentException::class.java) { Server.normalize(it) }.message)
    }

    @Test fun `empty input refused`() = refused("Укажите адрес сервера", "", "  \t ")

    @Test fun `non-https scheme refused`() {
        refused("Нужен адрес с https://", "http://qa.example.ru", "ftp://qa.example.ru")
        // The scheme is matched regardless of case, and surrounding spaces are trimmed.
        assertEquals("https://qa.example.ru/api/v1", Server.normalize(" HTTPS://qa.example.ru "))
    }

    @Test fun `bad host refused`() =
        refused("Некорректный адрес сервера", "https://", "qa_box.ru", "-qa.ru", "qa.ru:", "qa.ru:123456")

    @Test fun `port kept`() {
        assertEquals("https://localhost:8443/api/v1", Server.normalize("localhost:8443"))
    }

    @Test fun `trailing slash and api tail`() {
        assertEquals("https://qa.ru/api/v1", Server.normalize("qa.ru/"))
        // Trailing slashes and a partial "api" tail collapse into a single /api/v1.
        assertEquals("https://qa.ru/api/v1", Server.normalize("https://qa.ru/api//"))
        assertEquals("https://qa.ru/desk/api/v1", Server.normalize("qa.ru/desk/"))
    }

    @Test fun `api v1 root taken as is`() {
        // An existing /api/v1 root is kept, without its trailing slash.
        assertEquals("https://qa.ru/desk/api/v1", Server.normalize("https://qa.ru/desk/api/v1/"))
    }
}
