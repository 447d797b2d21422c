package org.braleza.kartdelta.ui

// Kachelquelle für die Karte: Kennung, Quellenangabe, maximaler Zoom und Kachel-URL.
class MapSource(
    val id: String,
    val attribution: String,
    val maxZoom: Int,
    /** Baut die Kachel-URL aus drei Kachelkoordinaten. */
    val url: (Int, Int, Int) -> String,
)
