/*
 * Loads every workspace together with its projects and lists them under workspace headings.
 * Tapping a project card opens RunsActivity with the ids and the project name. A logout button at
 * the end ends the session.
 */
package ru.elvavo.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import ru.elvavo.mobile.app
import ru.elvavo.mobile.api.Project
import ru.elvavo.mobile.api.Workspace

/** Рабочие пространства пользователя и их проекты. */
class ProjectsActivity : BaseActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Проекты"
        list = ui.column(); setContentView(ui.scroll(list))
        list.addView(ui.progress())
        // One background block fetches the workspace list and then each workspace's projects in
        // turn. An exception from any request ends the whole block, so nothing is shown.
        io({ app.api.workspaces().map { it to app.api.projects(it.id) } }) { show(it) }
    }

    private fun show(spaces: List<Pair<Workspace, List<Project>>>) {
        list.removeAllViews()
        for ((ws, projects) in spaces) {
            list.addView(ui.text(ws.name, 18f, bold = true))
            // An empty workspace still gets its heading and a note.
            if (projects.isEmpty()) list.addView(ui.muted("Проектов нет"))
            for (p in projects) list.addView(ui.card({
                startActivity(Intent(this, RunsActivity::class.java)
                    .putExtra("ws", ws.id).putExtra("project", p.id).putExtra("projectName", p.name))
            }) {
                addView(ui.text(p.name, 17f, bold = true))
                addView(ui.muted(p.code))
            })
            list.addView(ui.gap(12))
        }
        list.addView(ui.button("Выйти") { logout() })
    }

    private fun logout() {
        // toLogin runs only when logout returns without throwing.
        io({ app.api.logout() }) { toLogin() }
    }
}
