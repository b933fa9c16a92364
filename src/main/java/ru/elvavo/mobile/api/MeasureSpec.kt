package ru.elvavo.mobile.api

/**
 * Параметры авто-верификации для measure-вопроса.
 */
sealed class MeasureSpec {
    /**
     * Every variant carries one unit; Grid rows share it.
     */
    abstract val unit: String

    /** Ожидаемое значение expected с допуском ±tolerance. */
    data class Tolerance(
        override val unit: String,
        val expected: Double,
        val tolerance: Double,
    ) : MeasureSpec()

    /** Диапазон [min, max]; любая из границ может отсутствовать. */
    data class Range(
        override val unit: String,
        val min: Double?,
        val max: Double?,
    ) : MeasureSpec()

    /** Набор вариантов, у каждого своё ожидаемое значение и допуск. */
    data class Grid(
        override val unit: String,
        val rows: List<GridRow>,
    ) : MeasureSpec()

    /**
     * Only a row of Grid, not a MeasureSpec subtype, so a when over MeasureSpec never needs a
     * branch for it.
     */
    data class GridRow(
        val variant: String,
        val expected: Double,
        val tolerance: Double,
    )
}
