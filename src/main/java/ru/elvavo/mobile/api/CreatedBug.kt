/*
 * Pairs a bug's id with its key; neither may be null.
 */
package ru.elvavo.mobile.api

internal data class CreatedBug(val id: String, val key: String)
