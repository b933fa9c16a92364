package ru.elvavo.mobile.api

/** Сессию не удалось обновить — нужен новый вход. */
class SessionExpired : Exception("Сессия истекла — войдите заново")
