package ru.elvavo.mobile.api

// ------------------------------ Лимиты мобилки ------------------------------

internal object Limits {
    /**
     * Bodies.runBug enforces this; a sixth attachment makes it throw.
     */
    const val ATTACHMENTS_MAX_COUNT = 5
    // 8 МиБ.
    const val ATTACHMENT_MAX_BYTES = 8_388_608
    const val RUN_NOTE_MAX = 4_000
    // Секунды (8 часов).
    const val RUN_TIME_ADD_MAX = 28_800
    // Важности бага, для которых нужно вложение.
    val SEVERITIES_NEED_ATTACHMENT = setOf("blocker", "critical")
}
