package org.braleza.kartdelta.core

/** `m:ss.t`, or `s.t` under a minute, rounded to tenths; an en dash when there is no time. */
fun formatLapTime(ms: Long?): String {
    if (ms == null) return "–"
    // Adding 50 rounds half up to tenths. For example, 61,249 ms gives 612 tenths and "1:01.2".
    val tenths = (ms + 50) / 100
    val m = tenths / 600
    val s = (tenths % 600) / 10
    val t = tenths % 10
    return if (m > 0) "$m:${s.toString().padStart(2, '0')}.$t" else "$s.$t"
}
