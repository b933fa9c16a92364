/*
 * Base class for the UI tests: runs them under Robolectric with native graphics, starts a fresh
 * StubServer before each test, stops it after, and points the app at it. Helpers launch activities
 * with extras, poll the main looper until a condition holds, flatten the view tree and tap views
 * by their text.
 */
package ru.elvavo.mobile.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import ru.elvavo.mobile.App
import ru.elvavo.mobile.stubs.StubServer

/** The app as its host joins it, against the server stand-in of stubs/ in this process. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Screens {
    /**
     * Read from Robolectric on every access, since each test gets a new application.
     */
    protected val app: App get() = RuntimeEnvironment.getApplication() as App
    protected lateinit var server: StubServer

    @Before
    fun serve() = serve(900)

    @After
    fun stop() = server.stop()

    /** FileProvider keeps its roots in a static map, but each test has its own data directory. */
    @Before
    fun forgetFileRoots() = FileProvider::class.java.getDeclaredField("sCache")
        .run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    protected fun serve(tokenTtlSeconds: Long) {
        // Stops the previous server first, so a test that calls serve again does not leave two
        // running.
        if (::server.isInitialized) server.stop()
        // StubServer's default port 0 lets the system pick a free port; the keystore path comes
        // from the stub.keystore property.
        server = StubServer(File("stubs/seed.json").readText(), File(System.getProperty("stub.keystore")),
            tokenTtlSeconds = tokenTtlSeconds).start()
        app.server = server.base
    }

    protected fun signIn() = app.api.login("tester@example.com", "secret")

    @Suppress("UNCHECKED_CAST")
    protected inline fun <reified T : Activity> launch(vararg extras: Pair<String, Any>): ActivityController<T> {
        val intent = Intent(app, T::class.java)
        // Only String and Array<String> values are supported; anything else fails the cast.
        extras.forEach { (k, v) -> if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as Array<String>) }
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    protected fun until(what: String, ok: () -> Boolean) {
        // Up to 500 rounds of running the main looper's queued work and sleeping 10 ms, so about
        // five seconds before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(10)
        }
        fail("не дождались: $what")
    }

    /**
     * Pre-order walk that includes the root, so lists follow layout order; tap and the field
     * lookups rely on that order.
     */
    protected fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    protected fun Activity.texts(): List<String> =
        views(window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Matches on a substring of any shown text.
     */
    protected fun Activity.waitFor(text: String) = until(text) { texts().any { text in it } }

    /** Taps the first view with this text, or the card that holds it. */
    protected fun Activity.tap(text: String) {
        var v: View = views(window.decorView).first { (it as? TextView)?.text?.toString() == text }
        // Climbs parent by parent until a view has a click listener, so the tapped text need not
        // be clickable itself.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Each call takes one intent off the shadow's queue of started activities, so a second call
     * sees the next one.
     */
    protected fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
}
