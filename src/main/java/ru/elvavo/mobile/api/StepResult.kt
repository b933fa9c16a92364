package ru.elvavo.mobile.api

// Отметка шага в строке прогона: вердикт, измеренное число и пометка.
data class StepResult(val stepId: String, val status: String, val value: Double?, val note: String?)
