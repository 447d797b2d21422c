package org.braleza.kartdelta.core

/**
 * Upper bounds applied to the contents of an upload.
 */
object UploadLimits {
    const val SPLITS = 12
    const val ZONES = 12
    const val OUTLINE = 6000

    /** Per-request body budget in bytes. */
    const val TARGET_BYTES = 7_000_000

    /** Ceilings on the size of a session. */
    const val FIXES = 120_000
    const val LAPS = 400
    const val MINIS = 40

    /** Limits on individual fixes and laps. */
    const val MAX_ACCURACY_M = 1000.0
    /**
     * 100 metres per second equals 360 km/h.
     */
    const val MAX_SPEED_MPS = 100.0
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    const val MAX_LAP_MS = 60L * 60 * 1000
    const val POINTS_PER_LAP = 6000
}
