package org.braleza.kartdelta.session

/** A momentary centre-panel banner — RACE / QUALY / PRACTICE follow, etc. */
data class BoardBanner(val title: String, val detail: String, val atUptimeMs: Long)
