package org.braleza.kartdelta.core

// Amostra de telemetria: instante (ms), posicao e velocidade (m/s).
data class TraceSample(val tMs: Long, val pos: Vec2, val speedMps: Double)
