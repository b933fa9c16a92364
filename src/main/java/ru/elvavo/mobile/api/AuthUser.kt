/*
 * Holds the signed-in user's id, email and name.
 */
package ru.elvavo.mobile.api

data class AuthUser(val id: String, val email: String, val name: String)
