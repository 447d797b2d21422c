package org.braleza.kartdelta.session

/**
 * Short spoken callout phrases for laps, positions and session events, in
 * Portuguese or English depending on [portuguese].
 */
class CalloutPhrases(val portuguese: Boolean) {

    /** Spoken lap time to the tenth: "1 42 point 5" / "1 42 e 5". */
    fun lapTime(ms: Long): String {
        // Rounds to the nearest tenth before splitting, so 102450 ms gives 1025 tenths, 1 min 42 s
        // and 5, read as "1 42 point 5". The carry can reach the minute: 59960 ms gives 600
        // tenths, read as "1 oh 0 point 0".
        val tenths = (ms + 50) / 100
        val m = tenths / 600
        val s = (tenths % 600) / 10
        val fr = tenths % 10
        // Seconds under ten are padded with "oh"/"zero" only after a minute, so it is "1 oh 5" but
        // plain "5" alone.
        val secWords = if (m == 0L) s.toString() else if (s < 10) "${if (portuguese) "zero" else "oh"} $s" else "$s"
        val minPart = if (m > 0) "$m $secWords" else secWords
        return if (portuguese) "$minPart e $fr" else "$minPart point $fr"
    }

    /** The magnitude of a gap to the tenth: "5 point 2" / "5 vírgula 2". */
    fun gap(ms: Long): String {
        // The sign is dropped, so callers must say the direction themselves. -5240 ms rounds to 52
        // tenths, read as "5 point 2".
        val tenths = (kotlin.math.abs(ms) + 50) / 100
        val s = tenths / 10
        val f = tenths % 10
        return if (portuguese) "$s vírgula $f" else "$s point $f"
    }

    /** "Lap 14. 42 point 5." followed by "Best lap." or the delta to the reference when at least 50 ms. */
    fun lap(number: Int?, ms: Long, best: Boolean, deltaMs: Long?): String {
        val head: String = when {
            number == null -> "${lapTime(ms)}."
            else -> if (portuguese) "Volta $number. ${lapTime(ms)}." else "Lap $number. ${lapTime(ms)}."
        }
        val tail: String = when {
            best -> if (portuguese) " Melhor volta." else " Best lap."
            // A best lap always wins over the delta. Deltas under 50 ms stay silent, and 50 ms
            // itself is read as "0 point 1". Negative means faster.
            deltaMs != null && kotlin.math.abs(deltaMs) >= 50 -> if (deltaMs < 0)
                if (portuguese) " ${gap(deltaMs)} mais rápido." else " ${gap(deltaMs)} up."
            else
                if (portuguese) " ${gap(deltaMs)} mais lento." else " ${gap(deltaMs)} down."
            else -> ""
        }
        return "$head$tail"
    }

    /**
     * The current position: in qualifying with the gap to pole, in a race with the
     * driver ahead, the gap to them and the trend, or the lead over the driver behind.
     * Returns null when the position is unknown.
     */
    fun place(board: RoomBoard): String? {
        // An unknown position gives null, whatever the session kind.
        val pos = board.pos ?: return null
        if (board.kind == "qualy") {
            // Qualifying: P1 is pole, otherwise the gap to pole when known.
            return if (pos == 1) "Pole."
            else {
                val g = board.gapPoleMs ?: return "P$pos."
                if (portuguese) "P$pos, a ${gap(g)} da pole." else "P$pos, ${gap(g)} off pole."
            }
        }
        val ahead = board.ahead
        if (ahead == null) {
            // Leading the race: mention the margin over the driver behind when known.
            val behindGap: String = when {
                // A lapped rival is spoken as a lap. Gaps under 100 ms are omitted, leaving just
                // "Leading."
                board.behind == null -> ""
                (board.behind.laps) >= 1 -> if (portuguese) "uma volta" else "a lap"
                else -> { val g = board.behind.gapMs; if (g == null || g < 100) "" else gap(g) }
            }
            return if (portuguese) {
                val tail = if (behindGap.isNotEmpty()) ", $behindGap de vantagem" else ""
                "Liderando$tail."
            } else {
                val tail = if (behindGap.isNotEmpty()) " by $behindGap" else ""
                "Leading$tail."
            }
        }
        val aheadGap: String = when {
            ahead.laps >= 1 -> if (portuguese) "uma volta" else "a lap"
            else -> { val g = ahead.gapMs; if (g == null) "" else gap(g) }
        }
        val aheadDelta = board.aheadTrendPerLapMs
        val trend: String = when {
            // Trends under 100 ms per lap are not spoken. A negative trend means the gap to the
            // driver ahead is shrinking.
            aheadDelta == null || kotlin.math.abs(aheadDelta) < 100 -> ""
            aheadDelta < 0 -> if (portuguese) " Chegando." else " Closing."
            else -> if (portuguese) " Abrindo." else " Losing."
        }
        // A name with no space is spoken whole.
        val aheadName = ahead.name.substringBefore(' ')   // first name only, to be spoken
        return if (portuguese)
            "P$pos. $aheadName${if (aheadGap.isNotEmpty()) " a $aheadGap" else ""} à frente.$trend"
        else
            "P$pos. $aheadName${if (aheadGap.isNotEmpty()) " $aheadGap" else ""} ahead.$trend"
    }

    /** "Up to P3." / "Down to P6." */
    fun positionChange(from: Int, to: Int): String {
        return when {
            to < from -> if (portuguese) "Subiu para P$to." else "Up to P$to."
            else -> if (portuguese) "Caiu para P$to." else "Down to P$to."
        }
    }

    /** The chequered flag. */
    fun flag(): String = if (portuguese) "Bandeirada." else "Chequered flag."

    /** Qualifying over → grid position. */
    fun grid(pos: Int?): String =
        if (pos == null)
            (if (portuguese) "Para o grid. A corrida larga na saída." else "To the grid. The race starts at the launch.")
        else
            (if (portuguese) "Fim da classificação. Você larga em P$pos." else "Qualifying over. You start P$pos.")

    /** Time's up: the race runs on to the flag. */
    fun timeUp(): String = if (portuguese) "Tempo esgotado. Siga até a bandeirada." else "Time's up. Race on to the flag."

    /** Session events. */
    fun practice(): String = if (portuguese) "Treino." else "Practice."
    fun qualifying(): String = if (portuguese) "Classificação. As voltas valem a partir de agora." else "Qualifying. Laps count from now."
    fun redFlag(): String = if (portuguese) "Bandeira vermelha. Relógio parado." else "Red flag. Race clock stopped."
    fun resumed(): String = if (portuguese) "Corrida retomada." else "Race resumed."
}
