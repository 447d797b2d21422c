package org.braleza.kartdelta.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Plano de zonas de um autódromo: as fronteiras entre zonas consecutivas, descobertas
 * automaticamente pelos picos de velocidade da volta de referência.
 *
 * A CONTAGEM é derivada dos dados, não imposta pelo app; cada zona recebe o identificador
 * (T1, T2…). [kartDeltaZones] identifica a variante do plano; o JSON já carrega o campo.
 */
@Serializable
data class ZonePlan(
    val trackId: String,
    val boundaries: List<GeoPoint>,
    val kartDeltaZones: Int = 1,
) {

    /** Número de zonas: uma a mais que o de fronteiras. */
    val count: Int get() = boundaries.size + 1

    companion object {
        /** Limite de zonas; baliza dura contra plano adulterado. */
        const val MAX_ZONES = 12

        /** Resolução da série de velocidade (m) usada para achar quedas e picos da zona. */
        private const val STEP_M = 5.0

        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun encode(plan: ZonePlan): String = json.encodeToString(plan)

        fun decode(text: String): ZonePlan? {
            val plan = runCatching { json.decodeFromString<ZonePlan>(text) }.getOrNull()
                ?: return null
            if (plan.kartDeltaZones != 1 || !isSafeId(plan.trackId)) return null
            // Requires 1 to 11 boundaries, so count stays within 2..MAX_ZONES.
            if (plan.boundaries.size !in 1 until MAX_ZONES) return null
            // Fronteiras têm de ser coordenadas finitas e dentro dos limites geográficos.
            if (!plan.boundaries.all {
                    it.lat.isFinite() && it.lon.isFinite() &&
                        it.lat in -90.0..90.0 && it.lon in -180.0..180.0
                }) return null
            return plan
        }

        /**
         * Monta o plano a partir da volta de referência: as fronteiras ficam nos picos da
         * velocidade suavizada (fins de reta), afastadas entre si e da linha de S/F, com no
         * máximo [maxZones] zonas.
         */
        fun fromReference(
            trackId: String, reference: ReferenceLap, projection: LocalProjection,
            maxZones: Int = 8,
        ): ZonePlan? {
            val lengthM = reference.lengthM
            if (lengthM < 200.0) return null
            // Distância mínima entre fronteiras, proporcional ao comprimento da volta.
            val spacing = (lengthM / 11).coerceIn(60.0, 150.0)
            val dists = (0..(lengthM / STEP_M).toInt()).map { it * STEP_M }
            val speeds = dists.map { reference.speedAtDistance(it) }
            // Média móvel de 7 amostras para ignorar ruído de velocidade.
            val smooth = speeds.indices.map { i ->
                val lo = max(0, i - 3)
                // Near the ends the window shrinks, and the sum is divided by the real sample
                // count.
                val hi = min(speeds.lastIndex, i + 3)
                (lo..hi).sumOf { speeds[it] } / (hi - lo + 1)
            }
            val peaks = (1 until smooth.lastIndex)
                .filter { smooth[it] >= smooth[it - 1] && smooth[it] >= smooth[it + 1] }
                .sortedByDescending { smooth[it] }
            val chosen = ArrayList<Double>()
            // Peaks are visited fastest first, so the strongest straights win when two are closer
            // than spacing.
            for (i in peaks) {
                val d = dists[i]
                val margin = 0.6 * spacing
                // Keeps boundaries off the start/finish line at both ends; for a 1100 m lap,
                // spacing is 100 and margin is 60 m.
                if (d < margin || lengthM - d < margin) continue
                if (chosen.none { abs(it - d) < spacing }) chosen.add(d)
                // The cap counts boundaries, so at most maxZones - 1 are taken, giving maxZones
                // zones.
                if (chosen.size >= maxZones - 1) break
            }
            // Returns null because decode would reject a plan with no boundaries.
            if (chosen.isEmpty()) return null
            // Sorting puts boundaries back into lap-distance order, because they were chosen in
            // speed order.
            val boundaries = chosen.sorted().map { projection.toGeo(reference.positionAt(it)) }
            return ZonePlan(trackId, boundaries)
        }
    }
}
