package org.braleza.kartdelta.core

/** Uma linha de um cartão. */
data class CardRow(val pos: Int, val name: String, val value: String, val mine: Boolean)
