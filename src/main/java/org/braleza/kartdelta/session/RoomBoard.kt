package org.braleza.kartdelta.session

/**
 * Quadro da sala: a posição, quem está logo à frente e atrás, e o estado da sessão.
 */
data class RoomBoard(
    val status: String,
    val kind: String,
    val pos: Int?,
    val drivers: Int,
    val ahead: Neighbour?,
    val behind: Neighbour?,
    /** Tendência (ms por volta) de [ahead]. */
    val aheadTrendPerLapMs: Long?,
    /** Tempo que falta da sessão, em ms. */
    val remainingMs: Long?,
    val flag: Boolean,
    val finished: Boolean,
    /** Diferença do líder para este piloto, em ms. */
    val gapPoleMs: Long?,
    val online: Boolean,
    /** Quando este quadro chegou, em ms. */
    val receivedAtMs: Long,
    /** Voltas da sessão. */
    val laps: Int? = null,
    val startedAt: Long? = null,
    /** Fase da sessão. */
    val phase: String = "",
    val overtime: Boolean = false,
    /** Tendência (ms por volta) de [behind]. */
    val behindTrendPerLapMs: Long? = null,
    /** O piloto que vem a seguir em pista. */
    val nextOnTrack: Neighbour? = null,
    /** Tendência (ms por volta) de [nextOnTrack]. */
    val nextTrendPerLapMs: Long? = null,
    /** Contador em pausa. */
    val paused: Boolean = false
)
