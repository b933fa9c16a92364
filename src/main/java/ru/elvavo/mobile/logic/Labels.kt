/*
 * Maps API status, severity, environment and platform codes to Russian labels and turns
 * measurement specs into short readable strings. measure picks a format by MeasureSpec variant and
 * prints numbers through formatNumber, so whole values lose the ".0". The Grid case finds the
 * caller's variant among the grid rows by comparing variantKey forms.
 */
package ru.elvavo.mobile.logic

import ru.elvavo.mobile.api.MeasureSpec
import kotlin.math.abs
import kotlin.math.floor

/** Русские подписи статусов/шагов и форматирование. */
object Labels {

    val RESULT = mapOf(
        "untested" to "не проверено",
        "passed" to "пройдено",
        "failed" to "не пройдено",
        "blocked" to "заблокировано",
        "skipped" to "пропущено",
    )

    /**
     * RESULT also has "untested", which this list leaves out.
     */
    val STEP_STATUSES = listOf("passed", "failed", "blocked", "skipped")

    /**
     * LinkedHashMap keeps insertion order, so iterating runs from blocker down to trivial.
     */
    val SEVERITY: LinkedHashMap<String, String> = linkedMapOf(
        "blocker" to "блокирующая",
        "critical" to "критическая",
        "major" to "значительная",
        "minor" to "незначительная",
        "trivial" to "косметическая",
    )

    val ENVIRONMENT: LinkedHashMap<String, String> = linkedMapOf(
        "prod" to "прод",
        "stage" to "предпрод",
        "test" to "тест",
        "dev" to "разработка",
        "local" to "локально",
    )

    val PLATFORM: LinkedHashMap<String, String> = linkedMapOf(
        "web" to "веб",
        "android" to "Android",
        "ios" to "iOS",
        "desktop" to "десктоп",
        "api" to "API",
    )

    // Целые значения выводятся без дробной части
    internal fun formatNumber(n: Double): String =
        if (n == floor(n) && !n.isInfinite() && abs(n) < 1e15) n.toLong().toString()
        else n.toString()

    /** Человечный вид измерений: «70…76 Вт», «3.5 ± 0.5 В», «≤ 2 мс» или размерная сетка. */
    fun measure(spec: MeasureSpec, variant: String? = null): String = when (spec) {
        is MeasureSpec.Tolerance ->
            "${formatNumber(spec.expected)} ± ${formatNumber(spec.tolerance)} ${spec.unit}"
        is MeasureSpec.Range -> {
            // Copied into locals so the null checks below smart-cast them.
            val min = spec.min
            val max = spec.max
            when {
                // Example: min 70, max 76, unit Вт gives "70…76 Вт", and only max 2 with мс gives
                // "≤ 2 мс".
                min != null && max != null -> "${formatNumber(min)}…${formatNumber(max)} ${spec.unit}"
                max != null -> "≤ ${formatNumber(max)} ${spec.unit}"
                else -> "≥ ${formatNumber(min!!)} ${spec.unit}"
            }
        }
        is MeasureSpec.Grid -> {
            // A null variant or no matching row leaves current null, which gives the grid summary.
            val current = variant?.let { variantKey(it) }?.let { key ->
                spec.rows.find { variantKey(it.variant) == key }
            }
            // current is non-null only if variant was, so variant!! holds.
            if (current != null) "${formatNumber(current.expected)} ± " +
                "${formatNumber(current.tolerance)} ${spec.unit} (${variant!!.trim()})"
            else "размерная сетка: ${spec.rows.size} исп., ${spec.unit}"
        }
    }

    /**
     * Example: "  XL   Long " becomes "xl long".
     */
    fun variantKey(v: String): String =
        v.trim().lowercase().replace(Regex("\\s+"), " ")
}
