/*
 * Shows one run row and records results for it. The row's ids come from intent extras. onResume
 * starts the time meter and fetches the row: on the first load it creates the ExecState, and on
 * later loads it applies the fresh row to the existing one. Every result write and time post sends
 * the state's baseVersion, hands the server's answer to applied, and then render rebuilds the
 * whole column. A 409 that ExecState recognises switches it to conflict or read-only; either one
 * hides the writing controls until reread or a new screen.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.LinearLayout

import org.json.JSONObject

import ru.elvavo.mobile.app
import ru.elvavo.mobile.api.ApiException
import ru.elvavo.mobile.api.Bodies
import ru.elvavo.mobile.api.Limits
import ru.elvavo.mobile.logic.ExecState
import ru.elvavo.mobile.logic.Labels
import ru.elvavo.mobile.logic.NumberInput
import ru.elvavo.mobile.logic.TimeMeter

/** Исполнение строки прогона: шаги, отметки, заметки, дефекты и время на экране. */
class ExecActivity : BaseActivity() {
    /**
     * ws, project, run and case must be present in the intent; the !! throws on first use
     * otherwise.
     */
    private val ws by lazy { intent.getStringExtra("ws")!! }
    private val project by lazy { intent.getStringExtra("project")!! }
    private val runId by lazy { intent.getStringExtra("run")!! }
    private val caseId by lazy { intent.getStringExtra("case")!! }
    /**
     * This value is read only when the state is first created; runInProgress stays true only for
     * "in_progress".
     */
    private val runStatus by lazy { intent.getStringExtra("runStatus") }
    /**
     * This value is passed to Labels.measure to pick the matching grid row for measurement steps.
     */
    private val variant by lazy { intent.getStringExtra("variant") }
    // ids кейсов прогона в порядке карточек; может не прийти
    private val cases by lazy { intent.getStringArrayExtra("cases") }
    /**
     * The meter reads the application clock in milliseconds.
     */
    private val meter by lazy { TimeMeter { app.clock() } }

    // null, пока строка не загружена
    private var state: ExecState? = null
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Исполнение"
        col = ui.column(); setContentView(ui.scroll(col))
        // The spinner stays until the first render clears the column.
        col.addView(ui.progress())
    }

    override fun onResume() {
        super.onResume()
        // Calling start while the meter is already running keeps the earlier start, so a resume
        // never shortens a measured span.
        meter.start()
        // The row is fetched on every resume, so bugs filed in BugActivity show on return. That is
        // a plain refresh, not a conflict reread: applied() leaves a conflict set.
        io({ app.api.row(ws, project, runId, caseId) }) { fresh ->
            val st = state
            // A later fetch goes through applied, which updates the row but keeps any conflict or
            // read-only flag.
            if (st == null) state = ExecState(fresh, runInProgress = runStatus == "in_progress")
            else st.applied(fresh)
            render()
        }
    }

    override fun onPause() {
        super.onPause()
        // The meter is stopped even when nothing can be sent, so the next resume starts afresh.
        val secs = meter.stop() ?: return
        // Time is posted only while writing is allowed; otherwise the measured seconds are
        // discarded.
        val st = state?.takeIf { it.canWrite } ?: return
        // The server answers with the updated row, which becomes the new base version.
        io({ app.api.addTime(ws, project, runId, caseId, Bodies.addTime(secs)) },
            onError = { failed(st, it) }) { fresh -> st.applied(fresh); render() }
    }

    /** 409 с понятным ExecState кодом: своё сообщение вместо общего тоста, запись блокируется. */
    private fun failed(st: ExecState, e: Exception): Boolean {
        // Returns false for non-ApiException errors and for codes ExecState does not handle, so
        // those fall through to io's general error handling.
        val msg = (e as? ApiException)?.let { st.failed(it) } ?: return false
        toast(msg)
        render()
        return true
    }

    /**
     * This is the shared path for step marks, row results and the row note. Each write uses the
     * base version captured when its body was built.
     */
    private fun write(body: JSONObject) {
        val st = state ?: return
        io({ app.api.recordResult(ws, project, runId, caseId, body) },
            onError = { failed(st, it) }) { fresh ->
            st.applied(fresh)
            render()
        }
    }

    private fun mark(m: Bodies.StepMark) {
        val st = state ?: return
        // One step per write, against the version last received from the server.
        write(Bodies.recordResult(st.baseVersion, steps = listOf(m)))
    }

    private fun reread() {
        val st = state ?: return
        // reloaded, unlike applied, clears the conflict flag, so the marking controls come back
        // after this fetch.
        io({ app.api.row(ws, project, runId, caseId) }) { fresh -> st.reloaded(fresh); render() }
    }

    /**
     * Every refresh removes all views and rebuilds the screen from the current detail. This drops
     * any text typed into unsaved fields.
     */
    private fun render() {
        val st = state ?: return
        val d = st.detail
        title = d.caseKey
        col.removeAllViews()
        col.addView(ui.text(d.caseKey, 14f, bold = true))
        col.addView(ui.text(d.title, 18f, bold = true))
        d.preconditions?.let { col.addView(ui.muted("Предусловия: $it")) }
        col.addView(ui.text(st.progress(), 14f))
        col.addView(ui.row().apply {
            addView(ui.badge(Labels.RESULT[d.result] ?: d.result, Palette.result(d.result)))
            // The time is split into minutes and seconds, for example 125 seconds shows as "2 мин
            // 5 с".
            addView(ui.muted("  Затрачено: ${d.spentSeconds / 60} мин ${d.spentSeconds % 60} с"))
        })
        if (st.readOnly) col.addView(ui.muted("Прогон завершён — только просмотр."))
        if (st.conflict) {
            col.addView(ui.text("Строку изменили на сервере — перечитайте, прежде чем отмечать дальше.",
                14f, color = Palette.result("failed")))
            col.addView(ui.button("Перечитать", Palette.ACCENT) { reread() })
        }
        col.addView(ui.gap())
        // Parse already sorts the steps by position.
        for (i in d.steps.indices) col.addView(stepCard(st, i))
        col.addView(rowCard(st))
        nav()
    }

    private fun stepCard(st: ExecState, i: Int) = ui.card {
        val step = st.detail.steps[i]
        // This value is null for a step that has no result yet.
        val cur = st.detail.resultOf(step.id)
        val spec = step.measure
        addView(ui.text("${i + 1}. ${step.action}", 16f, bold = true))
        step.expected?.let { addView(ui.text("Ожидается: $it", 14f)) }
        step.data?.let { addView(ui.muted("Данные: $it")) }
        if (spec != null) addView(ui.text(Labels.measure(spec, variant), 14f, color = Palette.ACCENT))
        if (st.canWrite) {
            // A mark replaces the step's whole result, so each one carries over the stored value
            // and note.
            for (pair in Labels.STEP_STATUSES.chunked(2)) addView(ui.row().apply {
                for (s in pair) addView(ui.button(Labels.RESULT[s] ?: s) {
                    mark(Bodies.StepMark(step.id, status = s, value = cur?.value, note = cur?.note))
                })
            })
            if (spec != null) {
                // The field is prefilled with the stored value, formatted by Labels.formatNumber.
                val field = ui.edit("Значение, ${spec.unit}").apply { cur?.value?.let { setText(Labels.formatNumber(it)) } }
                addView(field)
                addView(ui.button("Записать значение") {
                    // Без статуса: вердикт по измерению выносит сервер.
                    val v = NumberInput.parse(field.text.toString())
                    if (v == null) toast("Введите число")
                    else mark(Bodies.StepMark(step.id, value = v, note = cur?.note))
                })
            }
            val note = ui.edit("Заметка к шагу").apply { setText(cur?.note ?: "") }
            addView(note)
            addView(ui.button("Сохранить заметку") {
                // StepMark needs a status or a value, which an unmarked step does not have yet.
                if (cur == null) toast("Сначала отметьте шаг")
                else mark(Bodies.StepMark(step.id, cur.status, cur.value,
                    note.text.toString().trim().ifEmpty { null }))
            })
        }
        // The badge comes after the verdict buttons, so a button is the first view with its label.
        addView(ui.row().apply {
            // A step without a result is shown as untested.
            val r = cur?.status ?: "untested"
            addView(ui.badge(Labels.RESULT[r] ?: r, Palette.result(r)))
            cur?.value?.let { addView(ui.muted("  Значение: ${Labels.formatNumber(it)}")) }
        })
        cur?.note?.takeIf { it.isNotBlank() }?.let { addView(ui.muted("Заметка: $it")) }
        // The defect button is shown even when writing is blocked.
        addView(ui.button("Дефект") { bug(step.id) })
    }

    private fun rowCard(st: ExecState) = ui.card {
        val d = st.detail
        addView(ui.text("Итог строки", 16f, bold = true))
        if (st.canWrite) {
            // Labels.RESULT yields one button per result code, laid out two per row; each button
            // writes only the row result.
            for (pair in Labels.RESULT.entries.chunked(2)) addView(ui.row().apply {
                for ((r, label) in pair) addView(ui.button("Строка: $label") {
                    write(Bodies.recordResult(st.baseVersion, result = r))
                })
            })
            val note = ui.edit("Заметка к строке", lines = 3).apply {
                // The filter goes first so that it also cuts the prefilled text.
                filters = arrayOf(InputFilter.LengthFilter(Limits.RUN_NOTE_MAX))
                // The text is set after the filter, so a longer stored note shows cut to
                // RUN_NOTE_MAX.
                setText(d.note ?: "")
            }
            addView(note)
            addView(ui.button("Сохранить заметку строки") {
                write(Bodies.recordResult(st.baseVersion,
                    note = note.text.toString().take(Limits.RUN_NOTE_MAX), writeNote = true))
            })
        } else d.note?.takeIf { it.isNotBlank() }?.let { addView(ui.muted("Заметка: $it")) }
        addView(ui.button("Дефект по строке") { bug(null) })
        if (d.bugs.isNotEmpty()) {
            addView(ui.muted("Дефекты:"))
            for (b in d.bugs) addView(ui.text(b.bugKey, 14f))
        }
    }

    private fun nav() {
        // Without the case list, or when this case is not in it, no navigation row is added.
        val ids = cases ?: return
        val i = ids.indexOf(caseId)
        if (i < 0) return
        val r = ui.row()
        // getOrNull leaves out "previous" on the first case and "next" on the last.
        ids.getOrNull(i - 1)?.let { c -> r.addView(ui.button("← Предыдущая") { open(c) }) }
        ids.getOrNull(i + 1)?.let { c -> r.addView(ui.button("Следующая →") { open(c) }) }
        col.addView(r)
    }

    /** Соседняя строка: те же extras, другой "case"; этот экран закрывается. */
    private fun open(case: String) {
        // All current extras are copied, including runStatus, variant and cases, and only "case"
        // is replaced.
        startActivity(Intent(this, ExecActivity::class.java).putExtras(intent).putExtra("case", case))
        // Closing this screen keeps the back stack one level deep while the user steps through
        // cases.
        finish()
    }

    private fun bug(stepId: String?) {
        // Only the four ids go to BugActivity; "step" is added when the defect concerns a single
        // step.
        val i = Intent(this, BugActivity::class.java)
            .putExtra("ws", ws).putExtra("project", project).putExtra("run", runId).putExtra("case", caseId)
        if (stepId != null) i.putExtra("step", stepId)
        startActivity(i)
    }
}
