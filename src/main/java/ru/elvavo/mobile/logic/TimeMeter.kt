package ru.elvavo.mobile.logic

import ru.elvavo.mobile.api.Limits

/**
 * Замер длительности по внешним часам (миллисекунды).
 */
class TimeMeter(private val clock: () -> Long) {
    private var startedAt: Long? = null

    fun start() {
        // A repeated start() keeps the first timestamp.
        if (startedAt == null) startedAt = clock()
    }

    /** Сколько целых секунд истекло, или null, если замер не шёл или длительность вне 1…28800 с. */
    fun stop(): Int? {
        val since = startedAt ?: return null
        startedAt = null
        // Integer division truncates, so 999 ms gives 0 and therefore null.
        val secs = ((clock() - since) / 1000).toInt()
        return if (secs in 1..Limits.RUN_TIME_ADD_MAX) secs else null
    }
}
