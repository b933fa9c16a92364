/*
 * Holds the accent colour and maps step result strings to colours; any other string gets a
 * fallback colour.
 */
package ru.elvavo.mobile.ui

/** Цвета интерфейса и результатов шагов. */
object Palette {
    const val ACCENT = 0xFF2E5BFF.toInt()
    fun result(r: String) = when (r) {
        "failed" -> 0xFFC62828.toInt()
        "passed" -> 0xFF2E7D32.toInt()
        "blocked" -> 0xFFEF6C00.toInt()
        "skipped" -> 0xFF757575.toInt()
        else -> 0xFF9E9E9E.toInt()
    }
}
