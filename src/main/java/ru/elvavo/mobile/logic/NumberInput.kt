package ru.elvavo.mobile.logic

/**
 * Число из поля ввода: запятая как десятичный разделитель становится точкой,
 * пробелы убираются.
 */
object NumberInput {
    /** Разобранное конечное число или null, если введённое — не число. */
    fun parse(raw: String): Double? {
        // "1 234,5" becomes "1234.5", and "−3" becomes "-3".
        val cleaned = raw.trim()
            .replace('\u2212', '-') // юникодный минус → ASCII
            .replace('\u00A0', ' ') // неразрывный пробел
            .replace(" ", "")       // разделители тысяч — без них
            .replace(',', '.')
        // The pattern rejects "NaN" and "Infinity". "1e999" matches but parses to infinity, so it
        // also gives null.
        return if (cleaned.isNotEmpty() &&
            cleaned.matches(Regex("^-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?$"))
        ) cleaned.toDoubleOrNull()?.takeIf { it.isFinite() }
        else null
    }
}
