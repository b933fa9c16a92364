// The stand-in server's state and rules (the real server can't be had); see StubServer.kt and ../shared/api.md.
package ru.elvavo.mobile.stubs

import org.json.JSONArray
import org.json.JSONObject
import ru.elvavo.mobile.api.Limits
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.abs

internal class StubError(val status: Int, val code: String, message: String, val details: JSONObject? = null) :
    RuntimeException(message)

internal fun fail(status: Int, code: String, message: String, details: JSONObject? = null): Nothing =
    throw StubError(status, code, message, details)

internal fun notFound(message: String = "Не найдено"): Nothing = fail(404, "not_found", message)
internal fun invalid(message: String): Nothing = fail(400, "validation_error", message)

private val STEP_STATUSES = listOf("passed", "failed", "blocked", "skipped")
private val RESULTS = listOf("untested") + STEP_STATUSES
private const val EPS = 1e-9

private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
private fun JSONObject.str(k: String): String = getString(k)
private fun JSONObject.text(k: String): String? = if (isNull(k)) null else getString(k)
private fun JSONObject.num(k: String): Double? = if (isNull(k)) null else getDouble(k)
private fun JSONObject.list(k: String): List<JSONObject> = if (isNull(k)) emptyList() else getJSONArray(k).objs()
private fun nn(v: Any?): Any = v ?: JSONObject.NULL
private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, nn(v)) } }
private fun variantKey(v: String) = v.trim().lowercase().replace(Regex("\\s+"), " ")

/** Everything in memory; the server calls it under one lock. */
internal class StubState(seed: JSONObject, private val ttlSeconds: Long, private val pageSize: Int) {
    class User(val id: String, val email: String, val name: String, val password: String)
    class Workspace(val id: String, val name: String, val roles: Map<String, String>)
    class Project(val id: String, val ws: String, val name: String, val code: String, val kind: String) { var bugSeq = 0 }
    class Step(val id: String, val position: Int, val action: String, val expected: String?, val data: String?, val measure: JSONObject?)
    class Case(val id: String, val key: String, val title: String, val folder: String?, val pre: String?, val steps: List<Step>)
    class Mark(val status: String, val value: Double?, val note: String?)
    class Bug(val id: String, val key: String, val stepId: String?, val title: String, val severity: String?, val actual: String?)
    class Row(val position: Int, val case: Case, var result: String, var note: String?, var version: Int, var spent: Int) {
        val marks = LinkedHashMap<String, Mark>()
        val bugs = mutableListOf<Bug>()
    }
    class Run(
        val id: String, val project: String, val name: String, val status: String, val kind: String, val env: String?,
        val platform: String?, val build: String?, val variant: String?, val createdAt: String, val rows: List<Row>,
    )
    private class Access(val user: User, val expiresAt: Long, val refresh: String)

    val users = seed.list("users").map { User(it.str("id"), it.str("email"), it.str("name"), it.str("password")) }
    private val workspaces = seed.list("workspaces").map { w ->
        Workspace(w.str("id"), w.str("name"), w.list("members").associate { it.str("user") to it.str("role") })
    }
    private val projects = seed.list("projects").map {
        Project(it.str("id"), it.str("workspace"), it.str("name"), it.str("code"), it.str("kind"))
    }
    private val cases = seed.list("cases").associate { c ->
        c.str("id") to Case(c.str("id"), c.str("key"), c.str("title"), c.text("folderPath"), c.text("preconditions"),
            c.list("steps").map { s ->
                val m = s.optJSONObject("measure")
                require(m == null || m.str("kind") in setOf("tolerance", "range", "grid")) { "measure of ${s.str("id")}" }
                Step(s.str("id"), s.getInt("position"), s.str("action"), s.text("expected"), s.text("data"), m)
            })
    }
    private val runs = seed.list("runs").map { r ->
        Run(r.str("id"), r.str("project"), r.str("name"), r.str("status"), r.str("kind"),
            r.text("environment"), r.text("platform"), r.text("build"), r.text("variant"), r.str("createdAt"),
            r.list("rows").map { w ->
                Row(w.getInt("position"), cases[w.str("case")] ?: error("case ${w.str("case")}"),
                    w.optString("result", "untested"), w.text("note"), w.optInt("resultVersion"), w.optInt("spentSeconds")).apply {
                    w.list("stepResults").forEach {
                        marks[it.str("stepId")] = Mark(it.str("status"), it.num("value"), it.text("note"))
                    }
                }
            }.sortedBy { it.position })
    }

    private val random = SecureRandom()
    private val access = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, User>()
    private var bugSeq = 0

    // --- auth ---

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun session(u: User): JSONObject {
        val refresh = token()
        val accessToken = token()
        refreshTokens[refresh] = u
        access[accessToken] = Access(u, System.currentTimeMillis() + ttlSeconds * 1000, refresh)
        return obj("tokenType" to "Bearer", "accessToken" to accessToken, "expiresIn" to ttlSeconds, "refreshToken" to refresh,
            "user" to obj("id" to u.id, "email" to u.email, "name" to u.name))
    }

    fun login(b: JSONObject): JSONObject {
        val email = b.text("email")?.trim().orEmpty()
        val u = users.find { it.email.equals(email, ignoreCase = true) && it.password == b.text("password") }
            ?: fail(401, "invalid_credentials", "Неверный e-mail или пароль")
        return session(u)
    }

    fun refresh(b: JSONObject): JSONObject {
        val u = b.text("refreshToken")?.let { refreshTokens.remove(it) }
            ?: fail(401, "invalid_refresh_token", "Сессия закончилась, войдите заново")
        return session(u)
    }

    fun logout(b: JSONObject) {
        val t = b.text("refreshToken") ?: return
        refreshTokens.remove(t)
        access.values.removeIf { it.refresh == t }
    }

    fun user(authorization: String?): User {
        val t = authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val a = t?.let { access[it] }
        if (a == null || System.currentTimeMillis() >= a.expiresAt) {
            if (a != null) access.values.remove(a)
            fail(401, "unauthorized", "Нужно войти заново")
        }
        return a.user
    }

    // --- lookups: each level checks the one above ---

    private fun workspace(u: User, id: String): Workspace {
        val w = workspaces.find { it.id == id } ?: notFound("Рабочее пространство не найдено")
        if (u.id !in w.roles) fail(403, "forbidden", "Нет доступа к рабочему пространству «${w.name}»")
        return w
    }

    fun project(u: User, ws: String, id: String): Project =
        workspace(u, ws).let { w -> projects.find { it.id == id && it.ws == w.id } } ?: notFound("Проект не найден")

    fun run(p: Project, id: String): Run = runs.find { it.id == id && it.project == p.id } ?: notFound("Прогон не найден")

    private fun row(r: Run, caseId: String): Row = r.rows.find { it.case.id == caseId } ?: notFound("Кейса нет в этом прогоне")

    private fun inProgress(r: Run) {
        if (r.status != "in_progress") fail(409, "run_finished", "Прогон «${r.name}» завершён, отметки не принимаются")
    }

    // --- reads ---

    fun workspaces(u: User) = obj("workspaces" to JSONArray(workspaces.filter { u.id in it.roles }.map {
        obj("id" to it.id, "name" to it.name, "role" to it.roles[u.id])
    }))

    fun projects(u: User, ws: String): JSONObject {
        val w = workspace(u, ws)
        return obj("projects" to JSONArray(projects.filter { it.ws == w.id }.map {
            obj("id" to it.id, "name" to it.name, "code" to it.code, "kind" to it.kind)
        }))
    }

    fun runs(p: Project, status: String?, cursor: String?): JSONObject {
        val all = runs.filter { it.project == p.id && (status == null || it.status == status) }
            .sortedWith(compareByDescending<Run> { it.createdAt }.thenBy { it.id })
        val prefix = "${status ?: "*"}:"
        val from = if (cursor == null) 0 else {
            val plain = runCatching { String(Base64.getUrlDecoder().decode(cursor), Charsets.UTF_8) }.getOrDefault("")
            plain.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)?.toIntOrNull()?.takeIf { it in 1 until all.size }
                ?: fail(400, "bad_cursor", "Курсор списка прогонов не подходит, загрузите список заново")
        }
        val next = (from + pageSize).takeIf { it < all.size }
            ?.let { Base64.getUrlEncoder().withoutPadding().encodeToString("$prefix$it".toByteArray()) }
        return obj("runs" to JSONArray(all.drop(from).take(pageSize).map(::runJson)), "nextCursor" to next)
    }

    fun runJson(r: Run): JSONObject {
        val counters = obj("total" to r.rows.size).apply { RESULTS.forEach { s -> put(s, r.rows.count { it.result == s }) } }
        return obj("id" to r.id, "projectId" to r.project, "name" to r.name, "status" to r.status, "kind" to r.kind,
            "counters" to counters, "environment" to r.env, "platform" to r.platform, "build" to r.build,
            "variant" to r.variant, "createdAt" to r.createdAt)
    }

    fun items(r: Run) = obj("items" to JSONArray(r.rows.map { w ->
        obj("position" to w.position, "caseId" to w.case.id, "caseKey" to w.case.key, "title" to w.case.title,
            "result" to w.result, "resultVersion" to w.version, "stepsDone" to w.case.steps.count { it.id in w.marks },
            "stepsTotal" to w.case.steps.size, "folderPath" to w.case.folder)
    }))

    fun detail(r: Run, caseId: String): JSONObject = detail(r, row(r, caseId))

    private fun detail(r: Run, w: Row): JSONObject {
        val c = w.case
        val steps = c.steps.map { s ->
            obj("id" to s.id, "position" to s.position, "action" to s.action, "expected" to s.expected, "data" to s.data)
                .apply { s.measure?.let { put("measure", it) } }
        }
        val marks = w.marks.map { (id, m) ->
            obj("stepId" to id, "status" to m.status).apply { m.value?.let { put("value", it) }; m.note?.let { put("note", it) } }
        }
        return obj("runId" to r.id, "caseId" to c.id, "caseKey" to c.key, "title" to c.title, "preconditions" to c.pre,
            "steps" to JSONArray(steps), "result" to w.result, "resultVersion" to w.version, "note" to w.note,
            "stepResults" to JSONArray(marks), "spentSeconds" to w.spent,
            "bugs" to JSONArray(w.bugs.map { obj("bugId" to it.id, "bugKey" to it.key, "stepId" to it.stepId) }))
    }

    // --- writes ---

    fun record(r: Run, caseId: String, b: JSONObject): JSONObject {
        val w = row(r, caseId)
        inProgress(r)
        val base = b.opt("baseVersion") as? Int ?: invalid("Не указана версия результата (baseVersion)")
        if (base != w.version) fail(409, "result_conflict",
            "Результат этого кейса уже изменили: перечитайте его и отметьте заново",
            obj("currentVersion" to w.version))
        val given = b.list("steps")
        val marks = given.associate { m ->
            val id = m.str("stepId")
            val step = w.case.steps.find { it.id == id } ?: invalid("В кейсе нет шага $id")
            val status = m.text("status")
            val value = m.num("value")
            if (status != null && status !in STEP_STATUSES) invalid("Недопустимый статус шага: $status")
            if (value != null && !value.isFinite()) invalid("Значение шага должно быть конечным числом")
            id to Mark(status ?: judge(step, value ?: invalid("У шага $id нет ни статуса, ни значения"), r), value, m.text("note"))
        }
        if (marks.size != given.size) invalid("Шаг упомянут в записи дважды")
        val result = b.text("result")?.also { if (it !in RESULTS) invalid("Недопустимый итог: $it") }
        val note = if (!b.has("note")) null else b.text("note").orEmpty()
        if (note != null && note.length > Limits.RUN_NOTE_MAX) invalid("Заметка длиннее ${Limits.RUN_NOTE_MAX} символов")
        if (marks.isEmpty() && result == null && note == null) invalid("Пустая запись: нет ни шагов, ни итога, ни заметки")
        w.marks.putAll(marks)
        result?.let { w.result = it }
        note?.let { w.note = it.ifEmpty { null } }
        w.version++
        return detail(r, w)
    }

    /** A bare value on a measured step: passed inside the measure, failed outside. */
    private fun judge(s: Step, v: Double, r: Run): String {
        val m = s.measure ?: invalid("Шаг «${s.action}» не измерительный: нужен статус")
        val inside = when (m.str("kind")) {
            "tolerance" -> abs(v - m.getDouble("expected")) <= m.getDouble("tolerance") + EPS
            "range" -> (m.isNull("min") || v >= m.getDouble("min") - EPS) && (m.isNull("max") || v <= m.getDouble("max") + EPS)
            else -> {
                val key = r.variant?.let(::variantKey) ?: invalid("У прогона не задано исполнение, сетке не с чем сравнить")
                val g = m.getJSONArray("rows").objs().find { variantKey(it.str("variant")) == key }
                    ?: invalid("В размерной сетке нет исполнения «${r.variant}»")
                abs(v - g.getDouble("expected")) <= g.getDouble("tolerance") + EPS
            }
        }
        return if (inside) "passed" else "failed"
    }

    fun addTime(r: Run, caseId: String, b: JSONObject): JSONObject {
        val w = row(r, caseId)
        inProgress(r)
        val s = b.opt("seconds") as? Int
        if (s == null || s !in 1..Limits.RUN_TIME_ADD_MAX) invalid("Время — целое число секунд от 1 до ${Limits.RUN_TIME_ADD_MAX}")
        w.spent += s
        return detail(r, w)
    }

    private fun title(w: Row, s: Step?) = "${w.case.key}: ${w.case.title}" + (s?.let { " — шаг ${it.position}: ${it.action}" } ?: "")

    fun draft(r: Run, caseId: String, stepId: String?): JSONObject {
        val w = row(r, caseId)
        val s = stepId?.let { id -> w.case.steps.find { it.id == id } ?: notFound("Шаг не найден") }
        return obj("title" to title(w, s), "environment" to r.env, "platform" to r.platform, "build" to r.build,
            "stepPosition" to s?.position)
    }

    fun bug(r: Run, caseId: String, b: JSONObject): JSONObject {
        val w = row(r, caseId)
        val s = b.text("stepId")?.let { id -> w.case.steps.find { it.id == id } ?: invalid("В кейсе нет шага $id") }
        val files = b.list("attachments")
        if (files.size > Limits.ATTACHMENTS_MAX_COUNT) invalid("Не больше ${Limits.ATTACHMENTS_MAX_COUNT} вложений")
        files.forEach { f ->
            val name = f.text("filename") ?: "без имени"
            val bytes = runCatching { Base64.getDecoder().decode(f.str("dataBase64").filterNot(Char::isWhitespace)) }
                .getOrElse { invalid("Вложение «$name» — не base64") }
            if (bytes.size > Limits.ATTACHMENT_MAX_BYTES) invalid("Вложение «$name» больше ${Limits.ATTACHMENT_MAX_BYTES / 1_048_576} МиБ")
        }
        val severity = b.text("severity")
        if (severity != null && severity in Limits.SEVERITIES_NEED_ATTACHMENT && files.isEmpty()) invalid("Для такой важности нужно приложить фото")
        val project = projects.first { it.id == r.project }
        val bug = Bug("b${++bugSeq}", "${project.code}-${++project.bugSeq}", s?.id,
            b.text("title")?.trim()?.ifEmpty { null } ?: title(w, s), severity, b.text("actual"))
        w.bugs += bug
        return obj("bug" to obj("id" to bug.id, "key" to bug.key))
    }
}
