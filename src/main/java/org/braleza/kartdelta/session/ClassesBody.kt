package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Request body carrying a list of class names. */
@Serializable
internal data class ClassesBody(val classes: List<String>)
