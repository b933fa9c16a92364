/*
 * Holds one project entry as parsed from the projects response.
 */
package ru.elvavo.mobile.api

data class Project(val id: String, val name: String, val code: String, val kind: String)
