package org.braleza.kartdelta.update

import kotlinx.serialization.Serializable

/** Release metadata as published for the app. */
@Serializable
data class Release(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
)
