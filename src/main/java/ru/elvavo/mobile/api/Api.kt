/*
 * Wraps the server's endpoints. Each public method builds a path, sends it through call and turns
 * the JSON answer into a model with Parse. The session lives in prefs under two keys: login and a
 * successful refresh write both, and logout and a refused refresh remove both. On a 401, call
 * refreshes once and resends, so one public call costs at most three requests. base is read on
 * every request, so a changed server takes effect on the next call.
 */
package ru.elvavo.mobile.api

import android.content.SharedPreferences
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Вызовы сервера (../shared/api.md). Сессия хранится в [prefs]; на 401 — одно обновление
 * сессии и повтор вызова, отказ в обновлении — [SessionExpired].
 */
internal class Api(private val http: Http, private val prefs: SharedPreferences, private val base: () -> String) {

    /**
     * Only the refresh token is checked, because that is the token refresh needs; a stored access
     * token alone does not count as a session.
     */
    val hasSession: Boolean get() = prefs.getString(REFRESH, null) != null

    fun login(email: String, password: String): Session =
        store(Parse.session(auth("login", Bodies.login(email, password))))

    fun logout() {
        // Without a refresh token there is nothing to revoke, so no request is made.
        val token = prefs.getString(REFRESH, null) ?: return
        try {
            auth("logout", Bodies.logout(token))
        } finally {
            // Runs even when the request throws, so the tokens are cleared locally and the
            // exception still reaches the caller.
            drop()
        }
    }

    fun workspaces(): List<Workspace> = Parse.workspaces(call("GET", "/workspaces"))

    fun projects(ws: String): List<Project> = Parse.projects(call("GET", "/workspaces/$ws/projects", ws = ws))

    fun runs(ws: String, project: String, status: String, cursor: String?): RunsPage {
        // Both values are form-encoded, and the cursor parameter is added only when a page cursor
        // is given.
        val query = "?status=${enc(status)}" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        return Parse.runsPage(call("GET", "${project(ws, project)}/runs$query", ws = ws))
    }

    fun run(ws: String, project: String, run: String): Run =
        Parse.run(call("GET", "${project(ws, project)}/runs/$run", ws = ws).getJSONObject("run"))

    fun rows(ws: String, project: String, run: String): List<RunRow> =
        Parse.rows(call("GET", "${project(ws, project)}/runs/$run/items", ws = ws))

    fun row(ws: String, project: String, run: String, case: String): RowDetail =
        Parse.rowDetail(call("GET", item(ws, project, run, case), ws = ws))

    fun recordResult(ws: String, project: String, run: String, case: String, body: JSONObject): RowDetail =
        Parse.rowDetail(call("POST", "${item(ws, project, run, case)}/result", body, ws))

    fun addTime(ws: String, project: String, run: String, case: String, body: JSONObject): RowDetail =
        Parse.rowDetail(call("POST", "${item(ws, project, run, case)}/time", body, ws))

    fun bugDraft(ws: String, project: String, run: String, case: String, step: String?): BugDraft {
        val query = step?.let { "?stepId=${enc(it)}" } ?: ""
        return Parse.bugDraft(call("GET", "${item(ws, project, run, case)}/bug-draft$query", ws = ws))
    }

    fun createBug(ws: String, project: String, run: String, case: String, body: JSONObject): CreatedBug =
        Parse.createdBug(call("POST", "${item(ws, project, run, case)}/bugs", body, ws))

    private fun project(ws: String, project: String) = "/workspaces/$ws/projects/$project"

    private fun item(ws: String, project: String, run: String, case: String) =
        "${project(ws, project)}/runs/$run/items/$case"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun store(s: Session): Session {
        prefs.edit().putString(ACCESS, s.accessToken).putString(REFRESH, s.refreshToken).apply()
        return s
    }

    private fun drop() = prefs.edit().remove(ACCESS).remove(REFRESH).apply()

    /**
     * Auth calls carry no Authorization header and skip the 401 retry, so a refused login surfaces
     * as the ApiException from answer.
     */
    private fun auth(path: String, body: JSONObject): JSONObject =
        answer(http.send("POST", "${base()}/auth/$path", emptyMap(), body.toString()))

    private fun call(method: String, path: String, body: JSONObject? = null, ws: String? = null): JSONObject {
        val first = send(method, path, body)
        // Only the first response is checked for 401; a 401 on the resend goes to answer and is
        // thrown as an ApiException.
        if (first.status != 401) return answer(first)
        refresh(ws)
        return answer(send(method, path, body))
    }

    private fun send(method: String, path: String, body: JSONObject?): HttpResponse {
        val token = prefs.getString(ACCESS, null) ?: ""
        return http.send(method, base() + path, mapOf("Authorization" to "Bearer $token"), body?.toString())
    }

    private fun refresh(ws: String?) {
        val token = prefs.getString(REFRESH, null) ?: throw SessionExpired()
        val res = http.send("POST", "${base()}/auth/refresh", emptyMap(), Bodies.refresh(token, ws).toString())
        // A 401 from refresh drops both tokens and ends the session. Any other non-2xx answer is
        // thrown by answer and leaves the stored tokens untouched.
        if (res.status == 401) {
            drop()
            throw SessionExpired()
        }
        store(Parse.session(answer(res)))
    }

    private fun answer(res: HttpResponse): JSONObject {
        if (res.status !in 200..299) throw Parse.error(res.status, res.body)
        // A blank 2xx body becomes an empty object, so calls such as logout that get no content
        // still parse.
        return if (res.body.isBlank()) JSONObject() else JSONObject(res.body)
    }

    private companion object {
        const val ACCESS = "accessToken"
        const val REFRESH = "refreshToken"
    }
}
