package ru.elvavo.mobile.logic

import ru.elvavo.mobile.api.Limits

/**
 * Параметры, удерживающие кадр в пределах лимита вложения: уменьшение по стороне
 * и перебор качества сжатия.
 */
object PhotoBudget {
    /** Максимальная сторона кадра по умолчанию. */
    const val MAX_SIDE = 2000

    /** Уровни качества сжатия по убыванию. */
    val QUALITIES: List<Int> = listOf(85, 75, 65, 50, 35)

    /**
     * Коэффициент прореживания (степень двойки) для декодирования больших кадров.
     */
    fun sampleSize(width: Int, height: Int, maxSide: Int = MAX_SIDE): Int {
        var sample = 1
        // Stops at the largest power of two that keeps the longest side at or above maxSide. For
        // 4000×3000 with 2000, 4000/2 = 2000 gives 2, and 4000/4 = 1000 stops.
        while (maxOf(width, height) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    /** Вмещается в лимит одного вложения. */
    fun fits(bytes: Int): Boolean = bytes in 1..Limits.ATTACHMENT_MAX_BYTES
}
