package org.braleza.kartdelta.core

/** One labelled figure on a share card. */
data class CardStat(val label: String, val value: String)
