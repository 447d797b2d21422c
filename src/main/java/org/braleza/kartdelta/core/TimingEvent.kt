package org.braleza.kartdelta.core

/**
 * Events emitted by the timing engine. Events carry `tNanos`, a nanosecond
 * timestamp of when they occurred.
 */
sealed interface TimingEvent {
    data class StintStarted(val stint: Int, val tNanos: Long) : TimingEvent
    data class StintEnded(val stint: Int, val tNanos: Long) : TimingEvent
    /**
     * Each lap is tagged with its stint number and a LapKind.
     */
    data class LapStarted(val stint: Int, val number: Int, val kind: LapKind, val tNanos: Long) : TimingEvent

    /** A split crossed at [index]; [trusted] tells whether the crossing is reliable. */
    data class SplitCrossed(
        val index: Int,
        /** Elapsed lap time at the split. */
        val elapsedMs: Long,
        val tNanos: Long,
        val trusted: Boolean,
    ) : TimingEvent

    /**
     * Unlike the other events, this one has no tNanos field of its own; it carries only the
     * finished lap.
     */
    data class LapCompleted(val lap: Lap) : TimingEvent
}
