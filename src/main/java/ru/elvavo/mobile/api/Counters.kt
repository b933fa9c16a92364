package ru.elvavo.mobile.api

// Счётчики прогона по статусам.
data class Counters(
    val total: Int,
    val untested: Int,
    val passed: Int,
    val failed: Int,
    val blocked: Int,
    val skipped: Int,
)
