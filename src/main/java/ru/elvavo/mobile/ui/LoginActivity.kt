/*
 * Shows a sign-in form, or goes straight to the project list when the API already holds a session.
 * A tap on the sign-in button normalizes the server address and saves it if it changed. It then
 * runs the login through io off the main thread. Success opens the projects screen and finishes
 * this one; failure re-enables the button and lets BaseActivity show its toast.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import ru.elvavo.mobile.api.Server
import ru.elvavo.mobile.app

/** Вход по e-mail и паролю. */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "QA Деск"

        // Уже в системе — сразу внутрь.
        if (app.api.hasSession) {
            open()
            // Returns so no form is built for an activity that open() has already finished.
            return
        }

        val box = ui.column(pad = 24)
        box.addView(ui.text("Вход", size = 24f, bold = true))
        box.addView(ui.muted("Исполнение прогонов с телефона: шаги, измерения, дефект с фото."))
        box.addView(ui.gap(16))

        val email = ui.edit("E-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = ui.edit("Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val server = ui.edit("Сервер").apply { setText(app.server) }

        // Свой сервер (Коробка) — скрыт под кнопкой.
        val serverBox = ui.column(0).apply {
            visibility = View.GONE
            addView(ui.muted("Адрес сервера (для Коробки)"))
            addView(server)
        }
        box.addView(email)
        box.addView(password)
        // Created with an empty handler; the real one is attached after the layout is set.
        val login = ui.button("Войти", Palette.ACCENT) {}
        box.addView(login)
        box.addView(ui.button("Свой сервер (Коробка)") {
            // Each tap flips the server field between hidden and shown.
            serverBox.visibility = if (serverBox.visibility == View.GONE) View.VISIBLE else View.GONE
        })
        box.addView(serverBox)
        box.addView(ui.gap(16))
        box.addView(
            ui.muted(
                "Вход через Битрикс24, Яндекс ID и SSO пока только в веб-кабинете; " +
                    "если у вас нет пароля — задайте его в кабинете через «Забыли пароль».",
            ),
        )
        setContentView(ui.scroll(box))

        login.setOnClickListener {
            val url = try {
                Server.normalize(server.text.toString())
            } catch (e: IllegalArgumentException) {
                // An address that Server.normalize rejects shows its message and stops before any
                // request is made.
                toast(e.message ?: ""); return@setOnClickListener
            }
            // Assigned only when the normalized address differs from the current one.
            if (url != app.server) app.server = url
            // Disabled to block repeat taps while the request runs; only the error path enables it
            // again, since success finishes the activity.
            login.isEnabled = false
            io(
                work = { app.api.login(email.text.toString(), password.text.toString()) },
                onError = {
                    login.isEnabled = true
                    false
                },
                done = { open() },
            )
        }
    }

    private fun open() {
        startActivity(Intent(this, ProjectsActivity::class.java))
        finish()
    }
}
