/*
 * Holds a workspace's id, name and role string.
 */
package ru.elvavo.mobile.api

data class Workspace(val id: String, val name: String, val role: String)
