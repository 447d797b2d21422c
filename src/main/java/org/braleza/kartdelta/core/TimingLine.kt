package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable

// Linha de chegada: ponto central, rumo da travessia (graus) e largura
// (metros, padrao 24.0).
@Serializable
data class TimingLine(
    val center: GeoPoint,
    val headingDeg: Double,
    val widthM: Double = DEFAULT_LINE_WIDTH_M,
)
