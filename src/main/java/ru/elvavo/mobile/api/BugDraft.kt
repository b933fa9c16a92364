/*
 * Holds a bug's title, plus optional environment, platform, build and step position.
 */
package ru.elvavo.mobile.api

internal data class BugDraft(
    val title: String,
    val environment: String?,
    val platform: String?,
    val build: String?,
    val stepPosition: Int?,
)
