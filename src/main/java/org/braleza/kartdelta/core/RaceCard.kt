package org.braleza.kartdelta.core

/** Corrida inteira como dados pra renderizar o card. */
data class RaceCard(
    val title: String,
    val subtitle: String,
    val pos: Int,
    val drivers: Int,               // total de pilotos
    val won: Boolean,
    val qualy: Boolean,
    val fromPos: Int?,              // posição de largada
    val stats: List<CardStat>,
    val chartLaps: Int,             // n de voltas (largura do gráfico)
    val myPositions: List<Int>,     // série de posições do piloto
    val otherPositions: List<List<Int>>,
    val rows: List<CardRow> = emptyList(),
)
