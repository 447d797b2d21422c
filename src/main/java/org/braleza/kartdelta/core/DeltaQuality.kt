package org.braleza.kartdelta.core

/**
 * GOOD means a recent, matched, accurate enough fix backs the delta.
 */
enum class DeltaQuality {
    GOOD,
    /** GPS weak/lost — show without jumps, estimate short. */
    POOR,
    /** Gap too long — do not show a misleading delta. */
    UNAVAILABLE,
}
