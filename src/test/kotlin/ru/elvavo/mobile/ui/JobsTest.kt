/*
 * Drives the app's screens under Robolectric against the in-process StubServer that Screens starts
 * before each test, so every request here reaches the stub's in-memory state loaded from
 * stubs/seed.json. Each test either goes through the login form or calls signIn() to get a session
 * first. It then launches one activity with string extras, waits on the main looper for texts or
 * toasts, and checks which activity the screen started next. Answers arrive asynchronously, so
 * results are awaited with until or waitFor rather than read right after a tap.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import ru.elvavo.mobile.R
import ru.elvavo.mobile.api.ApiException
import ru.elvavo.mobile.api.Bodies
import ru.elvavo.mobile.api.Server
import ru.elvavo.mobile.api.UrlConnectionHttp

class JobsTest : Screens() {

    @Test
    fun `1 start opens the launcher activity with its theme and action bar`() {
        // The launcher entry of the manifest; the !! fails the test outright if the package
        // declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(R.style.Theme_ElvaVo, app.applicationInfo.theme)
        assertEquals("QA Деск", login.supportActionBar!!.title)
        assertNotNull(app.api)
    }

    @Test
    fun `2 sign in keeps the server, shows the server's refusal and a bad address`() {
        // Starting from another server value shows that the address typed below, not the earlier
        // setting, ends up in app.server.
        app.server = Server.CLOUD
        val login = launch<LoginActivity>().get()
        // Destructuring takes the first three EditTexts in view-tree order, so the form must keep
        // e-mail, password and address in that order.
        val (email, password, address) = views(login.window.decorView).filterIsInstance<EditText>()
        address.setText("localhost:${server.port}")
        email.setText("tester@example.com")
        password.setText("wrong")
        login.tap("Войти")
        // The stub answers a wrong password with 401 and this very message, and the screen is
        // expected to show it as a toast.
        until("отказ") { ShadowToast.getTextOfLatestToast() == "Неверный e-mail или пароль" }
        // Even a refused sign-in keeps the typed address, expanded from localhost:port to the
        // stub's full https base ending in /api/v1.
        assertEquals(server.base, app.server)
        address.setText("http://localhost")
        login.tap("Войти")
        // Read without waiting: the address without https is rejected on the tap itself, before
        // any request is sent.
        assertEquals("Нужен адрес с https://", ShadowToast.getTextOfLatestToast())
        password.setText("secret")
        address.setText("localhost:${server.port}")
        login.tap("Войти")
        // The screen finishes itself after a successful sign-in, and its next started intent is
        // the projects list.
        until("вход") { login.isFinishing }
        assertEquals(ProjectsActivity::class.java.name, login.next().component!!.className)
        // The stored session skips the form on the next start.
        val again = launch<LoginActivity>().get()
        assertTrue(again.isFinishing)
        assertEquals(ProjectsActivity::class.java.name, again.next().component!!.className)
    }

    @Test
    fun `3 projects of every workspace open their runs`() {
        signIn()
        val screen = launch<ProjectsActivity>().get()
        // This project name showing means the workspace and project lists have loaded.
        screen.waitFor("Весы на складе")
        assertTrue(screen.texts().containsAll(listOf("Магазин", "Склад", "Мобильный магазин", "SHOP")))
        screen.tap("Мобильный магазин")
        val runs = screen.next()
        assertEquals(RunsActivity::class.java.name, runs.component!!.className)
        // The runs screen needs the workspace id, project id and project name as string extras.
        assertEquals(listOf("ws1", "p1", "Мобильный магазин"),
            listOf("ws", "project", "projectName").map { runs.getStringExtra(it) })
    }

    @Test
    fun `4 runs in progress come a page at a time`() {
        signIn()
        val screen = launch<RunsActivity>("ws" to "ws1", "project" to "p1").get()
        screen.waitFor("Ещё")
        // The stub pages runs two at a time by default, so only the first page is shown, and Ещё
        // appears because the answer carries a nextCursor.
        assertTrue(screen.texts().containsAll(listOf("Смоук 1.4.1", "Регресс 1.4", "1 из 3 · ✓ 0 · ✗ 1 · ⛔ 0", "1.4.1")))
        assertFalse("Замеры: XL Long" in screen.texts())
        // Ещё asks for the next page with that cursor; once a page reaches the end of the list the
        // stub returns no cursor and the button goes, as checked below.
        screen.tap("Ещё")
        screen.waitFor("Замеры: XL Long")
        assertTrue("тест · 1.4.0 · XL Long" in screen.texts())
        assertFalse("Ещё" in screen.texts())
        // This run is not expected on either page of the list.
        assertFalse("Регресс 1.3" in screen.texts())
    }

    @Test
    fun `5 a run's rows under folders open the row`() {
        signIn()
        val screen = launch<RunActivity>("ws" to "ws1", "project" to "p1", "run" to "r1").get()
        screen.waitFor("Поиск товара")
        val t = screen.texts()
        // Filtering keeps screen order, so the folder headers must appear with Оплата/Карта before
        // the group of rows without a folder.
        assertEquals(listOf("Оплата/Карта", "Без папки"), t.filter { it == "Оплата/Карта" || it == "Без папки" })
        assertTrue("шагов отмечено: 1 из 3" in t && "не проверено" in t)
        screen.tap("Возврат на карту")
        val exec = screen.next()
        assertEquals(ExecActivity::class.java.name, exec.component!!.className)
        assertEquals("c2", exec.getStringExtra("case"))
        // The whole ordered list of the run's case ids travels with the opened row, next to the
        // tapped case c2.
        assertEquals(listOf("c1", "c2", "c3"), exec.getStringArrayExtra("cases")!!.toList())
        // The test expects run r4 to open read-only, with the banner saying the run is finished.
        val finished = launch<RunActivity>("ws" to "ws1", "project" to "p1", "run" to "r4").get()
        finished.waitFor("Прогон завершён — только просмотр.")
    }

    @Test
    fun `9 an expired token is refreshed and a refused refresh signs out`() {
        // Restarts the stub so access tokens live one second; the stub rejects a token once the
        // current time reaches its expiry.
        serve(tokenTtlSeconds = 1)
        signIn()
        // Real time must pass, because the stub compares expiry against System.currentTimeMillis.
        Thread.sleep(1100)
        // Loading still works, which needs the app to have traded its refresh token for a new
        // session.
        launch<ProjectsActivity>().get().waitFor("Склад")
        serve(tokenTtlSeconds = 900) // a new server knows none of the old tokens
        val screen = launch<ProjectsActivity>().get()
        // The old refresh token is refused with 401, and the screen is expected to sign out and
        // finish.
        until("выход") { screen.isFinishing }
        val login = screen.next()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login screen must clear the task, so no signed-in screen stays behind it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertFalse(app.api.hasSession)
    }

    @Test
    fun `10 sign out revokes the refresh token`() {
        // The returned session holds the refresh token that the app should revoke on sign-out.
        val session = signIn()
        val screen = launch<ProjectsActivity>().get()
        screen.waitFor("Склад")
        screen.tap("Выйти")
        until("выход") { screen.isFinishing }
        assertEquals(LoginActivity::class.java.name, screen.next().component!!.className)
        assertFalse(app.api.hasSession)
        // Sent with a separate HTTP client so the app's own session is not involved; the stub's
        // logout removed this token, so reusing it gives 401.
        val refresh = UrlConnectionHttp().send("POST", "${server.base}/auth/refresh", emptyMap(),
            Bodies.refresh(session.refreshToken).toString())
        assertEquals(401, refresh.status)
    }

    @Test
    fun `an answer outside 2xx is Parse's error, a network failure reads as no connection`() {
        signIn()
        // Workspace nope does not exist, so the stub answers 404 with code not_found, which
        // ApiException exposes as status and code.
        val e = assertThrows(ApiException::class.java) { app.api.projects("nope") }
        assertEquals(404 to "not_found", e.status to e.code)
        // With the server stopped the connection itself fails, so there is no answer body to read
        // an error from.
        server.stop()
        // The controller is not kept; only the toast matters.
        launch<ProjectsActivity>()
        until("нет связи") { ShadowToast.getTextOfLatestToast() == "Нет связи с сервером. Проверьте сеть и повторите." }
    }
}
