/*
 * One case's row within a run, with result and stepsDone-of-stepsTotal progress.
 */
package ru.elvavo.mobile.api

data class RunRow(
    val position: Int,
    val caseId: String,
    val caseKey: String,
    val title: String,
    val result: String,
    val resultVersion: Int,
    val stepsDone: Int,
    val stepsTotal: Int,
    val folderPath: String?,
)
