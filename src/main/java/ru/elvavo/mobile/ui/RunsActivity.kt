/*
 * Lists a project's in-progress runs one page at a time, using a cursor, and each card opens
 * RunActivity. onResume clears the cursor and the list, then loads the first page. Each later page
 * replaces the «Ещё» button at the end of the list and adds a new button only while another page
 * exists.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import ru.elvavo.mobile.app
import ru.elvavo.mobile.api.Run
import ru.elvavo.mobile.logic.Labels

class RunsActivity : BaseActivity() {
    private val ws by lazy { intent.getStringExtra("ws")!! }
    private val project by lazy { intent.getStringExtra("project")!! }
    lateinit var list: LinearLayout
    var cursor: String? = null
    // True while a page is being loaded, so a second tap on «Ещё» does not load it again.
    var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("projectName")
        list = ui.column(); setContentView(ui.scroll(list))
    }

    override fun onResume() {
        super.onResume()
        // Clearing the cursor here makes every resume start again from the first page.
        cursor = null
        list.removeAllViews()
        list.addView(ui.progress())
        page(true)
    }

    fun page(reset: Boolean) {
        loading = true
        // On error, loading is reset so that «Ещё» can be tapped again.
        io({ app.api.runs(ws, project, "in_progress", cursor) }, onError = { loading = false; false }) { p ->
            loading = false
            // A reset removes the progress view and any old cards. Otherwise the last child, the
            // tapped «Ещё» button, is removed before the new cards are appended.
            if (reset) list.removeAllViews() else list.removeViewAt(list.childCount - 1)
            if (reset) list.addView(ui.muted("Прогоны в работе"))
            if (reset && p.runs.isEmpty())
                list.addView(ui.muted("Сейчас нет прогонов в работе. Прогон стартуют из плана в веб-кабинете."))
            for (r in p.runs) list.addView(card(r))
            // A null nextCursor means there are no more pages, so no button is added.
            cursor = p.nextCursor
            if (cursor != null) list.addView(ui.button("Ещё") { if (!loading) page(false) })
        }
    }

    fun card(r: Run) = ui.card({
        startActivity(Intent(this, RunActivity::class.java)
            .putExtra("ws", ws).putExtra("project", project)
            .putExtra("run", r.id).putExtra("runName", r.name))
    }) {
        addView(ui.text(r.name, 17f, bold = true))
        val c = r.counters
        // Runs whose results are not untested count as done. For example, a total of 10 with 4
        // untested shows "6 из 10".
        addView(ui.muted("${c.total - c.untested} из ${c.total} · ✓ ${c.passed} · ✗ ${c.failed} · ⛔ ${c.blocked}"))
        // Null parts are left out. An environment code that has no entry in Labels.ENVIRONMENT is
        // also left out instead of being shown raw.
        val env = listOfNotNull(r.environment?.let { Labels.ENVIRONMENT[it] }, r.build, r.variant)
        if (env.isNotEmpty()) addView(ui.muted(env.joinToString(" · ")))
    }
}
