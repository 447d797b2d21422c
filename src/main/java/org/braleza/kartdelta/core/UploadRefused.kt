package org.braleza.kartdelta.core

/** Thrown when a session can't be uploaded. */
class UploadRefused(message: String) : Exception(message)
