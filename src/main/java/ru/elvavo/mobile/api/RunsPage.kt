/*
 * Pairs one page of runs with a nullable nextCursor string.
 */
package ru.elvavo.mobile.api

data class RunsPage(
    val runs: List<Run>,
    val nextCursor: String?,
)
