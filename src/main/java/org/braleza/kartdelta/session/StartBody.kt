package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

// ============================================================
// Request bodies
// ============================================================

@Serializable
internal data class StartBody(val atMs: Long? = null)
