package org.braleza.kartdelta.core

class ModeTimeline(marks: List<ModeMark>) {
    /**
     * The sort is stable, so marks sharing a timestamp keep input order and the later one wins.
     */
    private val marks = marks.sortedBy { it.elapsedNanos }
    private var next = 0
    var mode = LapMode.PRACTICE
        private set

    /** Applies marks that the fix reaches; returns whether the mode changed. */
    fun advanceTo(fix: RawFix): Boolean {
        val previous = mode
        while (next < marks.size && marks[next].elapsedNanos <= fix.elapsedNanos) {
            mode = marks[next].mode
            next++
        }
        // A change undone before the same fix reports false.
        return mode != previous
    }

    /** Applies any marks left after the last fix and returns the final mode. */
    fun finish(): LapMode {
        while (next < marks.size) mode = marks[next++].mode
        return mode
    }
}
