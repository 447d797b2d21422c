package org.braleza.kartdelta.core

/** Which stored lap the live delta compares against. */
enum class ReferenceMode {
    /** Fastest lap from the current session. */
    SESSION_BEST,

    /** Best lap across all stored laps. */
    ALL_TIME,

    /** A reference the driver explicitly chose. */
    FIXED,
}
