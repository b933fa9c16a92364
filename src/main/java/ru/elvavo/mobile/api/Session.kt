package ru.elvavo.mobile.api

// Сессия входа: короткий accessToken и refreshToken для его обновления.
data class Session(val accessToken: String, val expiresInSeconds: Int, val refreshToken: String, val user: AuthUser)
