package org.braleza.kartdelta.ui

/** Runs onSignOut and just forwards the answer. */
internal suspend fun accountFormsSignOut(onSignOut: suspend () -> Boolean): Boolean =
    onSignOut()
