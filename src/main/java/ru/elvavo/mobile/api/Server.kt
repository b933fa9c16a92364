package ru.elvavo.mobile.api

/**
 * Куда ходить. По умолчанию — облачный сервер [CLOUD].
 */
object Server {
    const val CLOUD = "https://api.service.example/api/v1"

    // буквы/цифры, точки и дефисы, опциональный порт
    private val HOST = Regex("""^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]{1,5})?$""")

    /**
     * Приводит то, что ввёл пользователь, к корню `…/api/v1` — `https://<host[:port]>/api/v1`.
     * Бросает [IllegalArgumentException] (с понятным текстом) на пустом/ломаном вводе.
     */
    fun normalize(input: String): String {
        var s = input.trim()
        if (s.isEmpty()) throw IllegalArgumentException("Укажите адрес сервера")

        // The scheme check ignores case, any other scheme is rejected, and a bare host is
        // accepted.
        if (s.startsWith("https://", ignoreCase = true)) {
            s = s.substring("https://".length)
        } else if (s.contains("://")) {
            throw IllegalArgumentException("Нужен адрес с https://")
        }

        // The host runs up to the first slash and may carry a port.
        val host = s.substringBefore('/')
        if (!HOST.matches(host)) {
            throw IllegalArgumentException("Некорректный адрес сервера")
        }
        // The path keeps no trailing slashes, e.g. "h/qa/" leaves "/qa".
        s = s.substring(host.length).trimEnd('/')

        // Уже указан корень API — берём как есть, без дубля.
        if (s.endsWith("/api/v1")) return "https://$host$s"
        // Убираем случайно дописанный хвост /api — добавим /api/v1.
        if (s.endsWith("/api")) s = s.removeSuffix("/api")

        return "https://$host$s/api/v1"
    }
}
