package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

// ============================================================
// Request bodies
// ============================================================

@Serializable
private data class StartBody(val atMs: Long? = null)
