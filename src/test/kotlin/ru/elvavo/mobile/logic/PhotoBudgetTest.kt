/*
 * Checks PhotoBudget's boundary values for sample size and byte size.
 */
package ru.elvavo.mobile.logic

import org.junit.Assert.*
import org.junit.Test

class PhotoBudgetTest {
    @Test fun `sampleSize at bounds`() {
        // The longer side decides: 3999 gives 1, 4000 gives 2, 7999 still gives 2, 8000 gives 4,
        // and 800 against maxSide 100 gives 8.
        assertEquals(1, PhotoBudget.sampleSize(3999, 3000))
        assertEquals(2, PhotoBudget.sampleSize(3000, 4000))
        assertEquals(2, PhotoBudget.sampleSize(7999, 10))
        assertEquals(4, PhotoBudget.sampleSize(8000, 10))
        assertEquals(8, PhotoBudget.sampleSize(800, 600, maxSide = 100))
    }

    @Test fun `fits at bounds`() {
        // Sizes from 1 to 8,388,608 bytes fit; zero does not.
        assertFalse(PhotoBudget.fits(0))
        assertTrue(PhotoBudget.fits(1))
        assertTrue(PhotoBudget.fits(8_388_608))
        assertFalse(PhotoBudget.fits(8_388_609))
    }
}
