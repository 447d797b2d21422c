package org.braleza.kartdelta.core

/** A track file or code that can't be used; [message] says why, for the user. */
class InvalidTrackException(message: String) : Exception(message)
