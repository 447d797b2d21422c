package org.braleza.kartdelta.core

/**
 * Coaching automático por zonas: aponta onde perdeu e quanto. Um foco de cada
 * vez, sustentado: só troca de zona se a nova for pior por uma margem clara
 * (anti-ping-pong). Sem relógio, sem I/O.
 */
class Coach(val zoneCount: Int) {

    private class Entry(val lapMs: Long, val zones: List<Long?>)

    private val laps = ArrayList<Entry>()
    var reading = CoachReading()
        private set

    /**
     * Registra a volta [lapMs] com os tempos de zona [zones].
     * [fixedTarget] = referência fixa por zona; se null ou de tamanho errado, usa
     * a referência própria (mediana por zona das 3 voltas mais rápidas). Zona sem
     * tempo (null) não entra no cálculo.
     */
    fun onLap(lapMs: Long, zones: List<Long?>, fixedTarget: LongArray?): CoachReading {
        // A lap with the wrong zone count is not recorded and the previous reading stands.
        if (zones.size != zoneCount) return reading
        laps.add(Entry(lapMs, zones))
        val fixed = fixedTarget != null && fixedTarget.size == zoneCount
        val target: List<Double?> = if (fixed) {
            fixedTarget.map { it.toDouble() }
        } else {
            ownTarget()
        }
        val need = if (fixed) 1 else MIN_OWN_LAPS
        // A fixed target needs 1 lap. The own reference needs 4 laps.
        if (laps.size < need) { reading = CoachReading(againstReference = fixed); return reading }

        // perda por zona da volta atual + perda SUSTENTADA (média das 3 últimas)
        val focusLoss = DoubleArray(zoneCount) { Double.NEGATIVE_INFINITY }
        // curMs starts at 0, so only losses count, never gains.
        var curZone = -1; var curMs = 0.0
        for (z in 0 until zoneCount) {
            val t = target[z] ?: continue
            val cur = zones[z]
            if (cur != null) {
                val ms = (cur - t)
                if (ms > curMs) { curMs = ms; curZone = z }
            }
            // Nulls are dropped within the last 5 laps before keeping 3, so missing zone times
            // stretch the window.
            val recent3 = laps.takeLast(RECENT_WINDOW).mapNotNull { it.zones[z] }.takeLast(3)
            if (recent3.size < 2) continue
            focusLoss[z] = recent3.average() - t
        }
        val curFocus = if (curMs >= LAP_MIN_MS) curZone else -1

        val candidates = (0 until zoneCount).filter { focusLoss[it] >= FOCUS_MIN_MS }
            .sortedByDescending { focusLoss[it] }
        val newFocus = when {
            candidates.isEmpty() -> -1
            // histerese: troca só se a outra for pior por uma margem clara
            candidates.contains(reading.focusZone) && (focusLoss[candidates.first()] - focusLoss[reading.focusZone]) < HOLD_MS
                -> reading.focusZone
            else -> candidates.first()
        }
        // The secondary zone must lose at least 60% of the focus loss. For example, a focus of 400
        // ms needs a secondary of at least 240 ms. An empty candidate list leaves both as -1.
        val sec = candidates.firstOrNull { it != newFocus && focusLoss[it] >= focusLoss[newFocus] * 0.6 }
            ?: -1
        reading = CoachReading(
            newFocus,
            if (newFocus >= 0) focusLoss[newFocus].toLong() else 0L,
            sec,
            if (sec >= 0) focusLoss[sec].toLong() else 0L,
            curFocus,
            if (curMs >= LAP_MIN_MS) curMs.toLong() else 0L,
            fixed,
            true,
        )
        return reading
    }

    /**
     * Referência própria por zona: mediana dos tempos da zona nas 3 voltas mais
     * rápidas que têm esse tempo; menos de 2 tempos = sem referência (null).
     */
    private fun ownTarget(): List<Double?> {
        val sorted = laps.sortedBy { it.lapMs }
        return List(zoneCount) { z ->
            val top = sorted.mapNotNull { it.zones[z] }.take(RECENT_LAPS)
            if (top.size < 2) null
            else top.sorted()[top.size / 2].toDouble()
        }
    }

    companion object {
        const val FOCUS_MIN_MS = 150.0   // foco sustentado só conta se a zona for pior que a referência por pelo menos isto
        const val LAP_MIN_MS = 300.0     // e a perda na volta atual só conta se for grande mesmo
        const val HOLD_MS = 120.0        // trocar de foco exige a nova ser pior que a atual por esta margem
        const val MIN_OWN_LAPS = 4       // voltas mínimas para usar a referência própria
        const val RECENT_LAPS = 3        // voltas mais rápidas usadas na referência própria
        const val RECENT_WINDOW = 5      // janela para a média sustentada da zona
    }
}

/**
 * Where the driver's lap time is lost: per zone, the median of the first
 * three laps (ordered by [Pair.first]) is compared against the median over
 * all laps. Zones without enough data are skipped.
 */
fun zoneLosses(laps: List<Pair<Long, List<Long?>>>, zoneCount: Int): List<ZoneLoss> {
    // Fewer than four laps gives no basis, so no zone is reported.
    if (laps.size < 4) return emptyList()
    val recent = laps.sortedBy { it.first }
    return (0 until zoneCount).mapNotNull { z ->
        val rec = recent.mapNotNull { it.second.getOrNull(z) }.take(3)
        val others = laps.mapNotNull { it.second.getOrNull(z) }.sorted()
        if (rec.size < 2 || others.size < 3) {
            null
        } else {
            // With two values the upper one is taken: [100, 120] gives 120.
            val recMedian = rec.sorted()[rec.size / 2]
            val othersMedian = others[others.size / 2]
            ZoneLoss(z, recMedian, othersMedian)
        }
    }
}
