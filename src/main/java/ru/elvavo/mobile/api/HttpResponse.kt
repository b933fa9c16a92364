/*
 * Status code and body text that Http.send returns for one request.
 */
package ru.elvavo.mobile.api

internal data class HttpResponse(val status: Int, val body: String)
