package ru.elvavo.mobile.api

// Связь бага с прогоном; stepId — null, если баг не привязан к шагу.
data class BugLink(val bugId: String, val bugKey: String, val stepId: String?)
