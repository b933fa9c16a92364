package ru.elvavo.mobile.api

// Шаг кейса; measure — только у шага-измерения.
data class Step(
    val id: String,
    val position: Int,
    val action: String,
    val expected: String?,
    val data: String?,
    val measure: MeasureSpec?,
)
