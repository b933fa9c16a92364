package ru.elvavo.mobile.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-тела запросов. Чистые функции: в них только сборка данных, без
 * ввода-вывода. Опциональные поля добавляются условно, только если заданы.
 */
internal object Bodies {

    /** Логин — без пробелов по краям. */
    fun login(email: String, password: String): JSONObject =
        JSONObject()
            .put("email", email.trim())
            .put("password", password)

    /**
     * `workspaceId` — ID выбранного workspace. Если он `null`, ключ не
     * добавляется.
     */
    fun refresh(refreshToken: String, workspaceId: String? = null): JSONObject =
        JSONObject().put("refreshToken", refreshToken).apply {
            if (workspaceId != null) put("workspaceId", workspaceId)
        }

    fun logout(refreshToken: String): JSONObject =
        JSONObject().put("refreshToken", refreshToken)

    // --- Таймер ---

    /** Надбавка времени прогона, секунды. */
    fun addTime(seconds: Int): JSONObject =
        JSONObject().put("seconds", seconds)

    // --- Тело записи результата ---

    /**
     * Отметка по шагу: `status` — вердикт, `value` — измеренное число
     * численного шага, `note` — пометка к шагу. Нужен `status` или `value`,
     * число — конечное.
     */
    data class StepMark(val stepId: String, val status: String? = null, val value: Double? = null, val note: String? = null) {
        init {
            require(status != null || value != null) { "у шага нужен status или value" }
            // org.json rejects NaN and infinite numbers on put, so this check fails when the mark
            // is built rather than later while the body is assembled.
            require(value == null || value.isFinite()) { "число шага должно быть конечным" }
        }
    }

    /**
     * Собрать тело записи результата:
     * * `baseVersion` обязателен и не отрицателен;
     * * пустая запись (без шагов, без `result` и без `note`) — ошибка;
     * * один шаг не может быть упомянут дважды;
     * * `result` — вердикт прогона целиком;
     * * `note` — заметка к прогону целиком (не путать с `StepMark.note`).
     *   Пишется, только если `writeNote = true`; `null` уходит как `""`.
     */
    fun recordResult(baseVersion: Int, steps: List<StepMark> = emptyList(), result: String? = null, note: String? = null, writeNote: Boolean = false): JSONObject {
        require(baseVersion >= 0)
        // writeNote alone counts as content even with a null note, since a note is then still sent
        // as an empty string.
        require(steps.isNotEmpty() || result != null || writeNote) { "пустая запись" }
        // Duplicates are checked by stepId only: ids a, b, a give a set of 2 against 3 marks, so
        // this throws.
        require(steps.map { it.stepId }.toSet().size == steps.size) { "шаг упомянут дважды" }
        val body = JSONObject().put("baseVersion", baseVersion)
        if (result != null) body.put("result", result)
        if (writeNote) body.put("note", note ?: "")
        if (steps.isNotEmpty()) {
            val arr = JSONArray()
            steps.forEach { step ->
                val entry = JSONObject().put("stepId", step.stepId)
                if (step.status != null) entry.put("status", step.status)
                if (step.value != null) entry.put("value", step.value)
                if (step.note != null) entry.put("note", step.note)
                arr.put(entry)
            }
            body.put("steps", arr)
        }
        return body
    }

    // --- Баг по результату ---

    /** Вложение бага: имя файла, MIME-тип и содержимое в base64. */
    data class Attachment(val filename: String, val contentType: String, val dataBase64: String)

    fun runBug(stepId: String?, title: String?, actual: String?, severity: String?, environment: String?, platform: String?, attachments: List<Attachment>): JSONObject {
        // More than ATTACHMENTS_MAX_COUNT attachments throws IllegalArgumentException before any
        // part of the body is built.
        require(attachments.size <= Limits.ATTACHMENTS_MAX_COUNT) { "не больше ${Limits.ATTACHMENTS_MAX_COUNT} вложений" }
        val body = JSONObject()
        // stepId необязателен: null — баг без привязки к шагу.
        if (stepId != null) body.put("stepId", stepId)
        // Blank titles are dropped; a trimmed title is cut to its first 255 UTF-16 chars.
        title?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("title", it.take(255)) }
        actual?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("actual", it) }
        // Unlike title and actual, these three are sent untrimmed, and an empty string is still
        // sent.
        severity?.let { body.put("severity", it) }
        environment?.let { body.put("environment", it) }
        platform?.let { body.put("platform", it) }
        // An empty list leaves the attachments key out rather than sending an empty array.
        if (attachments.isNotEmpty()) {
            val arr = JSONArray()
            attachments.forEach { a ->
                arr.put(JSONObject().put("filename", a.filename).put("contentType", a.contentType).put("dataBase64", a.dataBase64))
            }
            body.put("attachments", arr)
        }
        return body
    }
}
