package org.braleza.kartdelta.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Galeria dos estados do tabuleiro: renderiza o frame escolhido com o
 * layout de zonas do KNO.
 */
@Composable
fun BoardGalleryScreen(initialIndex: Int, context: Context) {
    // Zonas do KNO, carregadas uma única vez.
    val knoZones = remember { BoardGallery.knoZones(context) }
    val frames = BoardGallery.frames
    // Frames must not be empty: with lastIndex -1, coerceIn(0, -1) throws.
    val idx = initialIndex.coerceIn(0, BoardGallery.frames.lastIndex)
    val gf = frames[idx]
    // Progresso abaixo de -1,5: posiciona a alma no meio da zona atual,
    // como fração do comprimento da referência.
    val snapAdj = gf.snap?.let { s ->
        if (knoZones != null && s.progress < -1.5) {
            val zone = s.zone
            // Zone midpoint over reference length, e.g. start 100 m, end 300 m and length 1000 m
            // give 0.2.
            val gp = (knoZones.startOf(zone) + knoZones.ends[zone]) / 2 / knoZones.reference.lengthM
            s.copy(progress = gp)
        } else s
    }
    // Reancora os carimbos de tempo da tabuleta no relógio atual.
    val liveBoard = remember(initialIndex) {
        val now = System.currentTimeMillis()
        gf.board?.copy(
            pipeStartMs = now,
            pipeEndMs = now - gf.raceAgoMs
        )
    }
    BoardFrame(
        snap = snapAdj,
        countdownMin = gf.countdownMinutes,
        inRoom = gf.inRoom,
        board = liveBoard,
        zones = if (gf.zones) knoZones else null,
        banner = gf.banner,
        gpsStats = gf.gps,
        hot = gf.hot,
        cartRoarPocket = gf.pocket,
        onTunings = {},
        showFocus = gf.showFocus
    )
}
