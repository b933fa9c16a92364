/*
 * Performs one request per call on a fresh HttpURLConnection and returns the status with the body
 * decoded as UTF-8. The connection is disconnected in finally, whatever happens.
 */
package ru.elvavo.mobile.api

import java.net.HttpURLConnection
import java.net.URL

/** [Http] на HttpURLConnection: тело ответа или его потока ошибок. */
internal class UrlConnectionHttp : Http {
    override fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            // Statuses of 400 and above are read from the error stream; when that stream is null,
            // the body is empty.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            return HttpResponse(status, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            c.disconnect()
        }
    }
}
