package org.braleza.kartdelta.ui

/** Main app sections, reachable through the bottom bar. */
enum class HomeTab { DRIVER, TRACKS, SESSIONS, MORE }
