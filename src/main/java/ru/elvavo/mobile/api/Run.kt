/*
 * Describes one run of a project with its counters; environment, platform, build and variant may
 * be null.
 */
package ru.elvavo.mobile.api

data class Run(
    val id: String,
    val projectId: String,
    val name: String,
    val status: String,
    val kind: String,
    val counters: Counters,
    val environment: String?,
    val platform: String?,
    val build: String?,
    val variant: String?,
    val createdAt: String,
)
