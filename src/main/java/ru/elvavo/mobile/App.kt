package ru.elvavo.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.SystemClock
import ru.elvavo.mobile.api.Api
import ru.elvavo.mobile.api.Server
import ru.elvavo.mobile.api.UrlConnectionHttp

/** Приложение: хранит адрес сервера и [Api] поверх настоящего HTTP. */
class App : Application() {
    internal lateinit var api: Api
        private set

    /** Часы приложения для замера времени на строке, мс. */
    val clock: () -> Long = SystemClock::elapsedRealtime

    private val prefs by lazy { getSharedPreferences("elvavo", Context.MODE_PRIVATE) }

    /** Корень API; облако, пока пользователь не сохранил свой сервер. */
    var server: String
        get() = prefs.getString("server", null) ?: Server.CLOUD
        set(value) = prefs.edit().putString("server", value).apply()

    override fun onCreate() {
        super.onCreate()
        api = Api(UrlConnectionHttp(), prefs) { server }
    }
}

val Activity.app: App get() = application as App
