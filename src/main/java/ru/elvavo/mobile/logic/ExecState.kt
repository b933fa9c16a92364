package ru.elvavo.mobile.logic

import ru.elvavo.mobile.api.ApiException
import ru.elvavo.mobile.api.RowDetail

/**
 * Состояние исполнения строки (чистая логика, без Android).
 * Держит актуальный detail, отслеживает конфликт версий результата и завершённость
 * прогона.
 */
class ExecState(detail: RowDetail, runInProgress: Boolean) {

    /**
     * Replaced only through applied() or reloaded(); the flags below change only in reloaded() and
     * failed().
     */
    var detail: RowDetail = detail
        private set
    var conflict: Boolean = false
        private set
    /**
     * Starts true when the run is not in progress; only failed() can set it later, and nothing
     * clears it.
     */
    var readOnly: Boolean = !runInProgress
        private set

    /** В read-only режим или при конфликте версий запись блокируется. */
    val canWrite: Boolean get() = !conflict && !readOnly

    /** Базовая версия результата. */
    val baseVersion: Int get() = detail.resultVersion

    /** Применить свежий detail, полученный после записи. */
    fun applied(fresh: RowDetail) {
        detail = fresh
    }

    /** Подтянуть свежий detail и сбросить флаг конфликта. */
    fun reloaded(fresh: RowDetail) {
        detail = fresh
        // Only a reload clears the conflict; applied() leaves it set, so canWrite stays false
        // until the row is reread.
        conflict = false
    }

    /**
     * Обработать ошибку записи. 409 result_conflict → ставит флаг конфликта.
     * 409 run_finished → read-only. Возвращает текст сообщения либо null.
     */
    fun failed(e: ApiException): String? {
        return when {
            // Only status 409 with one of these exact codes changes state; any other error returns
            // null and leaves both flags untouched.
            e.status == 409 && e.code == "result_conflict" -> {
                conflict = true
                "Строку изменили, пока вы её открывали. Перечитайте, прежде чем отмечать дальше."
            }
            e.status == 409 && e.code == "run_finished" -> {
                readOnly = true
                "Прогон уже завершён — отметки не принимаются."
            }
            else -> null
        }
    }

    /** «N из M шагов» — считаем по актуальному списку шагов строки. */
    fun progress(): String {
        // Results whose stepId matches no current step are not counted: steps a, b, c with results
        // for a and x give "1 из 3 шагов".
        val ids = detail.steps.map { it.id }.toSet()
        val done = detail.stepResults.count { it.stepId in ids }
        return "$done из ${detail.steps.size} шагов"
    }
}
