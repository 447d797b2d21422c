package org.braleza.kartdelta.update

import kotlinx.serialization.Serializable

/** Release metadata as published for the app. */
@Serializable
public data class Release(
    public val packageName: String,
    public val versionCode: Long,
    public val versionName: String,
    public val size: Long,
    public val sha256: String,
)
