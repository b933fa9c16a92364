/*
 * Turns decoded JSON response bodies into the API's data classes, one public function per response
 * shape. Nested shapes are built by calling the smaller parsers: run uses counters, runsPage uses
 * run, and rowDetail uses step, which uses measure. Required fields are read with throwing
 * getters, so a missing or mistyped field raises a JSONException. Optional fields go through the
 * private helpers and come back as null. Array fields keep wire order.
 */
package ru.elvavo.mobile.api

import org.json.JSONArray
import org.json.JSONObject

/** Достаёт поля из wire-тела. */
internal object Parse {
    private fun JSONObject.str(k: String): String = getString(k)
    /**
     * Yields null both when the key is absent and when it holds JSON null; any other value is
     * still read with the throwing getter.
     */
    private fun JSONObject.strOrNull(k: String): String? =
        if (isNull(k) || !has(k)) null else getString(k)
    private fun JSONObject.dblOrNull(k: String): Double? =
        if (isNull(k) || !has(k)) null else getDouble(k)

    /**
     * Walks indexes from zero up to length in order, so the list keeps wire order; an empty array
     * gives an empty list and a non-object element throws.
     */
    private inline fun <T> JSONArray.mapObj(f: (JSONObject) -> T): List<T> =
        (0 until length()).map { f(getJSONObject(it)) }

    fun user(o: JSONObject) = AuthUser(o.str("id"), o.str("email"), o.str("name"))

    fun session(o: JSONObject): Session {
        // Any tokenType other than exactly "Bearer" fails here with IllegalArgumentException
        // before the remaining fields are read.
        require(o.str("tokenType") == "Bearer") { "tokenType не Bearer" }
        return Session(
            accessToken = o.str("accessToken"),
            expiresInSeconds = o.getInt("expiresIn"),
            refreshToken = o.str("refreshToken"),
            user = user(o.getJSONObject("user")),
        )
    }

    fun workspaces(o: JSONObject): List<Workspace> =
        o.getJSONArray("workspaces").mapObj {
            Workspace(it.str("id"), it.str("name"), it.str("role"))
        }

    fun projects(o: JSONObject): List<Project> =
        o.getJSONArray("projects").mapObj {
            Project(it.str("id"), it.str("name"), it.str("code"), it.str("kind"))
        }

    fun counters(o: JSONObject) = Counters(
        total = o.getInt("total"),
        untested = o.getInt("untested"),
        passed = o.getInt("passed"),
        failed = o.getInt("failed"),
        blocked = o.getInt("blocked"),
        skipped = o.getInt("skipped"),
    )

    fun run(o: JSONObject) = Run(
        id = o.str("id"),
        projectId = o.str("projectId"),
        name = o.str("name"),
        status = o.str("status"),
        kind = o.str("kind"),
        counters = counters(o.getJSONObject("counters")),
        environment = o.strOrNull("environment"),
        platform = o.strOrNull("platform"),
        build = o.strOrNull("build"),
        variant = o.strOrNull("variant"),
        createdAt = o.str("createdAt"),
    )

    /**
     * Each element of runs goes through run, so one malformed run fails the whole page.
     */
    fun runsPage(o: JSONObject): RunsPage = RunsPage(
        runs = o.getJSONArray("runs").mapObj(::run),
        nextCursor = o.strOrNull("nextCursor"),
    )

    fun rows(o: JSONObject): List<RunRow> =
        o.getJSONArray("items").mapObj {
            RunRow(
                position = it.getInt("position"),
                caseId = it.str("caseId"),
                caseKey = it.str("caseKey"),
                title = it.str("title"),
                result = it.str("result"),
                resultVersion = it.getInt("resultVersion"),
                stepsDone = it.getInt("stepsDone"),
                stepsTotal = it.getInt("stepsTotal"),
                folderPath = it.strOrNull("folderPath"),
            )
        }

    /**
     * A null object returns null. For a range only the bounds are optional:
     * {"kind":"range","unit":"mm","min":1.5} gives Range("mm", 1.5, null). Tolerance and grid need
     * every numeric field, and any other kind throws IllegalArgumentException naming it.
     */
    fun measure(o: JSONObject?): MeasureSpec? {
        if (o == null) return null
        val unit = o.str("unit")
        return when (val kind = o.str("kind")) {
            "range" -> MeasureSpec.Range(unit, o.dblOrNull("min"), o.dblOrNull("max"))
            "tolerance" -> MeasureSpec.Tolerance(unit, o.getDouble("expected"), o.getDouble("tolerance"))
            "grid" -> MeasureSpec.Grid(unit, o.getJSONArray("rows").mapObj {
                MeasureSpec.GridRow(it.str("variant"), it.getDouble("expected"), it.getDouble("tolerance"))
            })
            else -> throw IllegalArgumentException("неизвестный вид измерения: $kind")
        }
    }

    fun step(o: JSONObject) = Step(
        id = o.str("id"),
        position = o.getInt("position"),
        action = o.str("action"),
        expected = o.strOrNull("expected"),
        data = o.strOrNull("data"),
        measure = if (o.has("measure") && !o.isNull("measure")) measure(o.getJSONObject("measure")) else null,
    )

    fun rowDetail(o: JSONObject): RowDetail = RowDetail(
        runId = o.str("runId"),
        caseId = o.str("caseId"),
        caseKey = o.str("caseKey"),
        title = o.str("title"),
        preconditions = o.strOrNull("preconditions"),
        steps = o.getJSONArray("steps").mapObj(::step).sortedBy { it.position },
        result = o.str("result"),
        resultVersion = o.getInt("resultVersion"),
        note = o.strOrNull("note"),
        stepResults = o.getJSONArray("stepResults").mapObj {
            StepResult(it.str("stepId"), it.str("status"), it.dblOrNull("value"), it.strOrNull("note"))
        },
        spentSeconds = o.getInt("spentSeconds"),
        bugs = o.getJSONArray("bugs").mapObj {
            BugLink(it.str("bugId"), it.str("bugKey"), it.strOrNull("stepId"))
        },
    )

    fun bugDraft(o: JSONObject): BugDraft = BugDraft(
        title = o.str("title"),
        environment = o.strOrNull("environment"),
        platform = o.strOrNull("platform"),
        build = o.strOrNull("build"),
        stepPosition = if (o.isNull("stepPosition")) null else o.getInt("stepPosition"),
    )

    fun createdBug(o: JSONObject): CreatedBug {
        val bug = o.getJSONObject("bug")
        return CreatedBug(bug.str("id"), bug.str("key"))
    }

    /** Тело ошибки → [ApiException]. Нет тела/кривое тело — всё равно ошибка со статусом. */
    fun error(status: Int, body: String): ApiException = try {
        // Any failure here drops to the catch below, whether the body is not JSON, lacks an error
        // object or lacks a code. The message defaults to an empty string and details may be null.
        val e = JSONObject(body).getJSONObject("error")
        ApiException(status, e.str("code"), e.optString("message", ""), e.optJSONObject("details"))
    } catch (e: Exception) {
        ApiException(status, "bad_response", "Сервер ответил $status без тела ошибки")
    }
}
