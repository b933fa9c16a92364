/*
 * Builds a form for filing a defect against a test run row or a single step, prefilled from a
 * draft the API returns, and posts it with attached photos. onCreate loads the draft through io
 * and form swaps the progress view for the fields. Camera and gallery results both go through
 * addPhoto, which encodes the image through io with encode and appends it to photos. The encoding
 * counter and the photos list are shared by the count limit checks and by the submit handler,
 * which refuses to send while any photo is still encoding. pendingShot must be set before the
 * camera is launched, because the result callback reads the photo from it.
 */
package ru.elvavo.mobile.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

import ru.elvavo.mobile.app
import ru.elvavo.mobile.api.Bodies
import ru.elvavo.mobile.api.BugDraft
import ru.elvavo.mobile.api.Limits
import ru.elvavo.mobile.logic.Labels
import ru.elvavo.mobile.logic.PhotoBudget

class BugActivity : BaseActivity() {

    /**
     * Required extras: a missing one makes the first access throw through !!.
     */
    private val ws by lazy { intent.getStringExtra("ws")!! }
    private val project by lazy { intent.getStringExtra("project")!! }
    private val runId by lazy { intent.getStringExtra("run")!! }
    private val caseId by lazy { intent.getStringExtra("case")!! }
    /**
     * Optional: null means a defect on the whole row, and it picks the title below.
     */
    private val stepId by lazy { intent.getStringExtra("step") }

    private val photos = mutableListOf<Bodies.Attachment>()
    // Photos still being encoded; the limit of five counts them with the finished ones.
    private var encoding = 0
    // Kept in the saved state, since the screen may be recreated while the camera app is open.
    private var pendingShot: Uri? = null
    // Made on first use: after a recreation a photo result can come before the form is built.
    private val photoInfo: TextView by lazy { ui.muted("Фото: 0") }

    /**
     * The camera writes into the file at pendingShot, so it is read only when the shot succeeded.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        pendingShot?.takeIf { ok }?.let(::addPhoto)
    }
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::addPhoto)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored here so that a camera result coming after a recreation still finds its file.
        pendingShot = savedInstanceState?.getParcelable("pendingShot")
        title = if (stepId != null) "Дефект из шага" else "Дефект по строке"
        val col = ui.column()
        setContentView(ui.scroll(col))
        col.addView(ui.progress())

        io({ app.api.bugDraft(ws, project, runId, caseId, stepId) }) { form(col, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingShot", pendingShot)
    }

    private fun form(col: LinearLayout, d: BugDraft) {
        // Drops the progress indicator added in onCreate.
        col.removeAllViews()

        val title = ui.edit("Заголовок").apply { setText(d.title) }
        col.addView(ui.muted("Заголовок"))
        col.addView(title)

        val actual = ui.edit("Что увидели (фактический результат)", lines = 3)
        col.addView(actual)

        col.addView(ui.muted("Серьёзность"))
        // The extra first option maps to null through value with hasEmpty set to true.
        val severity = spinner(Labels.SEVERITY, empty = "не указана")
        col.addView(severity)

        // The environment and platform pickers appear only when the draft lacks them. With no
        // empty option, their first label is picked by default and is sent.
        val needEnv = d.environment == null
        val needPlat = d.platform == null
        val environment = spinner(Labels.ENVIRONMENT, empty = null)
        val platform = spinner(Labels.PLATFORM, empty = null)
        if (needEnv || needPlat) col.addView(ui.muted("У прогона не указано окружение — выберите:"))
        if (needEnv) col.addView(environment)
        if (needPlat) col.addView(platform)

        col.addView(ui.gap(12))
        col.addView(photoInfo)
        col.addView(ui.row().apply {
            addView(ui.button("Снять фото") { takePhotoNow() })
            addView(ui.button("Из галереи") { pickImage.launch("image/*") })
        })

        // The listener is set afterwards because it has to disable this same button.
        val submit = ui.button("Завести дефект", Palette.ACCENT) {}
        col.addView(ui.gap(12))
        col.addView(submit)
        submit.setOnClickListener {
            // A photo still being encoded would be left out of the body.
            if (encoding > 0) { toast("Дождитесь, пока фото обработаются"); return@setOnClickListener }
            val sev = severity.value(Labels.SEVERITY, true)
            // For example, a severity in that set with no photos is stopped here and nothing is
            // sent.
            if (sev in Limits.SEVERITIES_NEED_ATTACHMENT && photos.isEmpty()) {
                toast("Для блокирующей и критической серьёзности нужно хотя бы одно фото или файл")
                return@setOnClickListener
            }
            // The title goes as null when its trimmed text equals the draft title. The attachments
            // are a copy of the current list.
            val body = Bodies.runBug(
                stepId = stepId,
                title = title.text.toString().let { if (it.trim() == d.title) null else it },
                actual = actual.text.toString(),
                severity = sev,
                environment = if (needEnv) environment.value(Labels.ENVIRONMENT, false) else null,
                platform = if (needPlat) platform.value(Labels.PLATFORM, false) else null,
                attachments = photos.toList(),
            )
            // Disabled to block a second submit, and turned back on only if the request fails.
            submit.isEnabled = false
            io({ app.api.createBug(ws, project, runId, caseId, body) },
                onError = { submit.isEnabled = true; false }) { bug ->
                toast("Дефект ${bug.key} заведён")
                finish()
            }
        }
    }

    private fun spinner(items: Map<String, String>, empty: String?): Spinner {
        // The options are the empty label, if any, then the labels in map order. value relies on
        // the keys keeping that same order.
        val options = listOfNotNull(empty) + items.values
        return Spinner(this).apply {
            adapter = ArrayAdapter(
                this@BugActivity, android.R.layout.simple_spinner_dropdown_item, options)
        }
    }

    private fun Spinner.value(items: Map<String, String>, hasEmpty: Boolean): String? {
        val i = selectedItemPosition - if (hasEmpty) 1 else 0
        // For example, with an empty option, position 2 gives index 1, the second key. Position 0
        // gives -1, which becomes null.
        return if (i < 0) null else items.keys.toList()[i]
    }

    private fun takePhotoNow() {
        // Encodings still running count too: 3 photos plus 2 encoding reaches 5 and is refused.
        if (photos.size + encoding >= Limits.ATTACHMENTS_MAX_COUNT) { toast("Не больше 5 фото"); return }
        val file = File(cacheDir, "shots").apply { mkdirs() }
            .let { File(it, "shot-${System.currentTimeMillis()}.jpg") }
        // The authority has to match the app's FileProvider, or this call throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        pendingShot = uri
        takePhoto.launch(uri)
    }

    private fun addPhoto(u: Uri) {
        // Checked again because gallery picks never pass through takePhotoNow.
        if (photos.size + encoding >= Limits.ATTACHMENTS_MAX_COUNT) { toast("Не больше 5 фото"); return }
        photoInfo.text = "Фото: обработка…"
        // Counted before the work starts, so submit and the limit checks see it at once. Both the
        // success and the error path undo it.
        encoding++
        io({ encode(u) }, onError = { encoding--; false }) { att ->
            encoding--
            // Numbered here on the main thread, in the order the photos join the list.
            if (att == null) toast("Фото не удалось ужать до 8 МБ")
            else photos += att.copy(filename = "photo-${photos.size + 1}.jpg")
            // Shows the count again even after a failed encode, replacing the "processing" text.
            photoInfo.text = "Фото: ${photos.size}"
        }
    }

    private fun encode(u: Uri): Bodies.Attachment? {
        val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val src = ImageDecoder.createSource(contentResolver, u)
            // The sample size comes from the header dimensions before decoding. The software
            // allocator keeps the pixels readable for compress.
            ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                decoder.setTargetSampleSize(PhotoBudget.sampleSize(info.size.width, info.size.height))
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // The first pass reads only the bounds and returns no bitmap. The stream is opened
            // again because the first one is used up.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it, null, opts) }
            val sampled = BitmapFactory.Options().apply { inSampleSize = PhotoBudget.sampleSize(opts.outWidth, opts.outHeight) }
            // A failed decode throws here, and the error reaches the onError of io in addPhoto.
            contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it, null, sampled) }!!
        }
        // Try decreasing JPEG qualities until the result fits the size budget
        for (q in PhotoBudget.QUALITIES) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            // The first quality whose output fits is kept, so the lower qualities are never tried.
            if (PhotoBudget.fits(out.size())) {
                // addPhoto gives the file its number.
                return Bodies.Attachment(
                    "photo.jpg",
                    "image/jpeg",
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
                )
            }
        }
        // No quality fit: addPhoto reports the failure and adds nothing.
        return null
    }
}
