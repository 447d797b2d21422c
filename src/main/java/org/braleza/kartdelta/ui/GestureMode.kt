package org.braleza.kartdelta.ui

/** Direction the two-finger touch has resolved into (once it moves enough). */
internal enum class GestureMode { UNDECIDED, MAP, TWIST }
