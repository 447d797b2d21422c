package org.braleza.kartdelta.core

/** A recorded session to be analysed and uploaded. */
data class UploadSource(
    val id: String,
    val driver: String,
    val kart: String?,
    val startedAtMs: Long,
    val endedAtMs: Long?,
    val track: Track,
    val fixes: List<RawFix>,
    val marks: List<ModeMark> = emptyList(),
    /** Optional per-session zone plan. */
    val zonePlan: ZonePlan? = null,
)
