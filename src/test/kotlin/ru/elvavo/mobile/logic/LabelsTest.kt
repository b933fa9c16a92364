/*
 * Checks the measurement labels that Labels.measure builds for each kind of spec.
 */
package ru.elvavo.mobile.logic

import org.junit.Assert.*
import org.junit.Test
import ru.elvavo.mobile.api.MeasureSpec.*

class LabelsTest {
    // This grid has two variants, one of them with a space in its name.
    private val grid = Grid("см", listOf(GridRow("S", 40.0, 1.0), GridRow("XL Long", 52.5, 1.5)))

    @Test fun tolerance() = assertEquals("3.5 ± 0.5 В", Labels.measure(Tolerance("В", 3.5, 0.5)))

    @Test fun `range both sides`() = assertEquals("70…76 Вт", Labels.measure(Range("Вт", 70.0, 76.0)))

    @Test fun `range max only`() = assertEquals("≤ 2 мс", Labels.measure(Range("мс", null, 2.0)))

    @Test fun `range min only`() = assertEquals("≥ 0.5 В", Labels.measure(Range("В", 0.5, null)))

    @Test fun `grid row by variantKey`() =
        assertEquals("52.5 ± 1.5 см (xl   LONG)", Labels.measure(grid, " xl   LONG "))

    @Test fun `grid summary otherwise`() {
        assertEquals("размерная сетка: 2 исп., см", Labels.measure(grid))
        // Without a variant, or with one that has no matching row, the label summarises the row
        // count and unit.
        assertEquals("размерная сетка: 2 исп., см", Labels.measure(grid, "M"))
    }
}
