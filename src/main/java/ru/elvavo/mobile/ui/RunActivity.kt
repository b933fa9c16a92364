/*
 * Shows one test run as a scrollable list of case cards, grouped under folder headings, and
 * reloads the run and its rows from the API every time the screen resumes. The ids from the intent
 * extras are passed on to ExecActivity, together with the sorted case id list, when a card is
 * tapped.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import ru.elvavo.mobile.app
import ru.elvavo.mobile.api.Run
import ru.elvavo.mobile.api.RunRow
import ru.elvavo.mobile.logic.Labels

class RunActivity : BaseActivity() {
    /**
     * The ids are read lazily and asserted non-null, so a missing extra throws on first access in
     * onResume, not when the activity is created.
     */
    private val ws by lazy { intent.getStringExtra("ws")!! }
    private val project by lazy { intent.getStringExtra("project")!! }
    private val runId by lazy { intent.getStringExtra("run")!! }
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("runName")
        list = ui.column(); setContentView(ui.scroll(list))
    }

    override fun onResume() {
        super.onResume()
        list.removeAllViews()
        list.addView(ui.progress())
        // Both requests run in one io block, and show gets them as a pair, so the progress view
        // stays until both have returned.
        io({ app.api.run(ws, project, runId) to app.api.rows(ws, project, runId) }) { (run, rows) -> show(run, rows) }
    }

    private fun show(run: Run, rows: List<RunRow>) {
        list.removeAllViews()
        if (run.status != "in_progress")
            list.addView(ui.muted("Прогон завершён — только просмотр."))
        // ids кейсов в том же порядке, что и карточки
        val caseIds = rows.sortedBy { it.position }.map { it.caseId }
        var lastFolder: String? = "\u0000"  // заведомо не совпадёт с null-папкой первой строки
        for (r in rows.sortedBy { it.position }) {
            // A heading is added only when folderPath changes between neighbouring sorted rows.
            // For example, folders A, A, B give the headings A and B, and a folder that appears
            // again later gets a second heading.
            if (r.folderPath != lastFolder) {
                lastFolder = r.folderPath
                list.addView(ui.muted(r.folderPath ?: "Без папки", 13f))
            }
            list.addView(ui.card({
                startActivity(Intent(this, ExecActivity::class.java)
                    .putExtra("ws", ws).putExtra("project", project).putExtra("run", runId)
                    .putExtra("runStatus", run.status).putExtra("variant", run.variant)
                    .putExtra("case", r.caseId).putExtra("cases", caseIds.toTypedArray()))
            }) {
                val head = ui.row()
                // A result code that is missing from Labels.RESULT is shown as the raw code.
                val label = Labels.RESULT[r.result] ?: r.result
                head.addView(ui.badge(label, Palette.result(r.result)))
                head.addView(ui.text("  ${r.caseKey}", 14f, bold = true))
                addView(head)
                addView(ui.text(r.title, 16f))
                addView(ui.muted("шагов отмечено: ${r.stepsDone} из ${r.stepsTotal}", 13f))
            })
        }
    }
}
