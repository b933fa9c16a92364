/*
 * A Robolectric test that starts the app's launcher activity and draws its window into a PNG file.
 */
package ru.elvavo.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric, as the app's Android host, starts the manifest's
 * launcher activity and saves a screenshot of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest; the !! fails the test when there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs the activity through its create, start and resume stages before the window is
        // read.
        val window = Robolectric.buildActivity(type, launch).setup().get().window.decorView
        // The bitmap takes the decor view's size after setup; the view must have a nonzero width
        // and height here.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        // The path is relative to the working directory of the test run.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} started; screenshot: target/start.png")
    }
}
