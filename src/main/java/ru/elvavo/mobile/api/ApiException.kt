package ru.elvavo.mobile.api

import org.json.JSONObject

/** Ответ сервера вне 2xx: статус, код ошибки и текст для пользователя. */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val details: JSONObject? = null,
) : Exception(message)
