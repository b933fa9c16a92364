/*
 * Holds one case's full detail inside a run, with step lookup by id.
 */
package ru.elvavo.mobile.api

data class RowDetail(
    val runId: String,
    val caseId: String,
    val caseKey: String,
    val title: String,
    val preconditions: String?,
    val steps: List<Step>,
    val result: String,
    val resultVersion: Int,
    val note: String?,
    val stepResults: List<StepResult>,
    val spentSeconds: Int,
    val bugs: List<BugLink>,
) {
    /**
     * Linear search where the first matching stepId wins; returns null if stepResults has no entry
     * for that id.
     */
    fun resultOf(stepId: String): StepResult? = stepResults.firstOrNull { it.stepId == stepId }
}
