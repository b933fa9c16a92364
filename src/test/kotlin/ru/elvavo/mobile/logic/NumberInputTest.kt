/*
 * Checks which typed numbers NumberInput.parse accepts.
 */
package ru.elvavo.mobile.logic

import org.junit.Assert.*
import org.junit.Test

class NumberInputTest {
    @Test fun `comma, spaces and unicode minus accepted`() {
        // Spaces work as group separators and a comma as the decimal mark.
        assertEquals(1234.5, NumberInput.parse(" 1 234,5 ")!!, 0.0)
        assertEquals(-1000.0, NumberInput.parse("\u22121\u00A0000")!!, 0.0)
        assertEquals(0.25, NumberInput.parse(",25")!!, 0.0)
    }

    @Test fun `non-numbers refused`() {
        // Text, suffixes, hex, repeated signs or separators, and non-finite words all give null.
        for (s in listOf("", "  ", "abc", "12 кг", "NaN", "Infinity", "-Infinity", "1,2,3", "--1", "5f", "0x1p3")) assertNull(s, NumberInput.parse(s))
    }

    @Test fun `overflow refused`() {
        // Values that overflow to infinity give null.
        assertNull(NumberInput.parse("1e999"))
        assertNull(NumberInput.parse("-1e999"))
    }
}
