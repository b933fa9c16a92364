/*
 * Exercises the screens for a single run row: marking steps and measured values, the row's verdict
 * and notes, version conflicts, time spent and filing a defect with photos. Each test signs in,
 * opens ExecActivity or BugActivity on a seeded row and drives it by its visible texts. It then
 * reads the row back through app.api to check what actually reached the stub. Row r3/c4 of project
 * p1 in ws1 is the default target, and extras given to exec() come after the fixed ones.
 */
package ru.elvavo.mobile.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.elvavo.mobile.api.Bodies

class RowJobsTest : Screens() {
    /**
     * Keys the screen reads to find its row, spread into launch ahead of any other extras.
     */
    private val row = arrayOf("ws" to "ws1", "project" to "p1", "run" to "r3", "case" to "c4")

    /**
     * runStatus and variant go along as extras, so the screen knows the run is writable and the
     * variant shown next to the measure.
     */
    private fun exec(vararg more: Pair<String, Any>) =
        launch<ExecActivity>(*row, "runStatus" to "in_progress", "variant" to "XL Long", *more)

    /**
     * Reads the row straight from the stub through the API, independent of what the screen shows.
     */
    private fun detail() = app.api.row("ws1", "p1", "r3", "c4")

    /**
     * first throws if no field carries this hint, which fails the test.
     */
    private fun Activity.edit(hint: String) =
        views(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }

    @Test
    fun `6 steps, a measured value and the row's verdict and note are written`() {
        signIn()
        val screen = exec().get()
        screen.waitFor("0 из 2 шагов")
        assertTrue("66 ± 1.5 см (XL Long)" in screen.texts())
        // tap picks the first view with this text, so this marks the first step.
        screen.tap("пройдено")
        screen.waitFor("1 из 2 шагов")
        // A non-number is refused on the device with a toast, checked at once because no request
        // is made.
        screen.edit("Значение, см").setText("много")
        screen.tap("Записать значение")
        assertEquals("Введите число", ShadowToast.getTextOfLatestToast())
        // A comma decimal is accepted, and the stub judges the bare value against 66 ± 1.5: |67.5
        // − 66| = 1.5, within the tolerance plus EPS, so the step becomes passed.
        screen.edit("Значение, см").setText("67,5")
        screen.tap("Записать значение")
        screen.waitFor("2 из 2 шагов")
        screen.edit("Заметка к шагу").setText("ровно")
        screen.tap("Сохранить заметку")
        screen.waitFor("Заметка: ровно")
        screen.tap("Строка: не пройдено")
        // Waits until the label is on screen three times, which the test takes as the row's failed
        // verdict being shown.
        until("вердикт") { screen.texts().count { it == "не пройдено" } == 3 }
        screen.edit("Заметка к строке").setText("рукав длинный")
        screen.tap("Сохранить заметку строки")
        // Saving is asynchronous, so the note is polled on the server.
        until("заметка") { detail().note == "рукав длинный" }
        val d = detail()
        // Both steps count as passed: the first by its tap, the second by its measured value.
        assertEquals(listOf("passed", "passed"), d.steps.map { d.resultOf(it.id)!!.status })
        // The step note went to step s8 of the row.
        assertEquals("ровно", d.resultOf("s8")!!.note)
        // The run's counters count rows by result, so the failed verdict shows as one failed row.
        assertEquals(1, app.api.run("ws1", "p1", "r3").counters.failed)
    }

    @Test
    fun `6 a stale version blocks writing until reread, a finished run is read-only, next row`() {
        signIn()
        // The cases extra gives the order that Следующая → follows.
        val screen = exec("cases" to arrayOf("c4", "c2")).get()
        screen.waitFor("0 из 2 шагов")
        // A write behind the screen's back bumps the row's version on the stub, so the version the
        // screen holds is now stale.
        app.api.recordResult("ws1", "p1", "r3", "c4", Bodies.recordResult(detail().resultVersion, result = "blocked"))
        // This write carries the old baseVersion, so the stub answers 409 result_conflict.
        screen.tap("Строка: пройдено")
        // The screen offers a reread and hides the verdict buttons until then.
        screen.waitFor("Перечитать")
        assertFalse("Строка: пройдено" in screen.texts())
        screen.tap("Перечитать")
        screen.waitFor("Строка: пройдено")
        // After the reread the screen shows the blocked result written above.
        assertTrue("заблокировано" in screen.texts())
        screen.tap("Следующая →")
        // The next row is the one after c4 in the cases extra.
        assertEquals("c2", screen.next().getStringExtra("case"))
        // runStatus finished opens the same screen read-only.
        val finished = launch<ExecActivity>("ws" to "ws1", "project" to "p1", "run" to "r4", "case" to "c2",
            "runStatus" to "finished").get()
        finished.waitFor("Прогон завершён — только просмотр.")
        assertFalse("Записать значение" in finished.texts())
    }

    @Test
    fun `7 time on screen is added to the row`() {
        signIn()
        val screen = exec()
        screen.get().waitFor("Затрачено: 0 мин 0 с")
        // Moves Robolectric's clock 65 seconds ahead while the screen is shown.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        // Pausing sends the time spent on screen to the stub, which adds it to the row.
        screen.pause()
        // 65 s reads as 1 min 5 s.
        screen.get().waitFor("Затрачено: 1 мин 5 с")
        // The row started at zero, so all 65 s landed in one addition.
        assertEquals(65, detail().spentSeconds)
    }

    private fun jpeg(file: File): File {
        // The folder may not exist yet, as with the shots folder the camera tests write into.
        file.parentFile!!.mkdirs()
        // A real 64×48 JPEG, so the app's photo processing has image data to decode.
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    @Test
    fun `8 a defect from a step with photos from the gallery and the camera`() {
        signIn()
        // The step extra asks the stub for a draft tied to step s2.
        val screen = launch<BugActivity>("ws" to "ws1", "project" to "p1", "run" to "r2", "case" to "c1", "step" to "s2").get()
        screen.waitFor("Завести дефект")
        // The title field is prefilled from the same bug draft.
        assertEquals(app.api.bugDraft("ws1", "p1", "r2", "c1", "s2").title, screen.edit("Заголовок").text.toString())
        assertTrue("У прогона не указано окружение — выберите:" in screen.texts())
        // Picks the spinner's second entry as the environment the run lacks.
        views(screen.window.decorView).filterIsInstance<Spinner>()[0].setSelection(1)
        // No photo is attached yet, so the screen refuses, citing its rule for blocking and
        // critical severity.
        screen.tap("Завести дефект")
        assertEquals("Для блокирующей и критической серьёзности нужно хотя бы одно фото или файл",
            ShadowToast.getTextOfLatestToast())
        screen.tap("Из галереи")
        // The gallery pick is captured rather than run; the test answers it with a URI to a file
        // it wrote itself.
        val gallery = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(jpeg(File(app.cacheDir, "gallery.jpg")))))
        screen.tap("Завести дефект")
        // The photo is still being processed in the background, so filing is refused at once.
        assertEquals("Дождитесь, пока фото обработаются", ShadowToast.getTextOfLatestToast())
        screen.waitFor("Фото: 1")
        screen.tap("Снять фото")
        val camera = shadowOf(screen).nextStartedActivityForResult
        // The camera request names where the shot must go; the test writes the JPEG into
        // cacheDir/shots under the URI's last segment and returns RESULT_OK with no data, since
        // the picture is in that file.
        val shot = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        jpeg(File(File(app.cacheDir, "shots"), shot.lastPathSegment!!))
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        screen.waitFor("Фото: 2")
        screen.tap("Завести дефект")
        // The stub keys a bug by project code and a per-project counter, so the first bug of this
        // project is SHOP-1.
        until("дефект") { ShadowToast.getTextOfLatestToast() == "Дефект SHOP-1 заведён" }
        val bug = app.api.row("ws1", "p1", "r2", "c1").bugs.single()
        // The defect is linked to step s2, the step given in the extras.
        assertEquals("SHOP-1" to "s2", bug.bugKey to bug.stepId)
    }

    @Test
    fun `8 a camera shot taken while the screen was recreated is added`() {
        signIn()
        val controller = launch<BugActivity>("ws" to "ws1", "project" to "p1", "run" to "r2", "case" to "c1")
        controller.get().waitFor("Снять фото")
        controller.get().tap("Снять фото")
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        val shot = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        jpeg(File(File(app.cacheDir, "shots"), shot.lastPathSegment!!))
        // recreate destroys the activity and builds a new one, as on a configuration change.
        val screen = controller.recreate().get()
        // The result goes to the new activity's registry under the old request code, so the
        // pending shot's URI must survive recreation for the photo to be added.
        screen.activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null)
        screen.waitFor("Фото: 1")
    }
}
