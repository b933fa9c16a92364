package ru.elvavo.mobile.api

import java.io.IOException

// ------------------------------ HTTP ---------------------------------------

internal interface Http {
    /** Одно исходящее сообщение. Ошибки сети — через IOException. */
    @Throws(IOException::class)
    fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse
}
