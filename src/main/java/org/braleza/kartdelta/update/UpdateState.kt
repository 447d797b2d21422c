package org.braleza.kartdelta.update

/**
 * States of the update flow; Failed may carry the release, or null.
 */
public sealed interface UpdateState {
    public data object None : UpdateState
    public data class Working(public val text: String) : UpdateState
    public data class Available(public val release: Release) : UpdateState
    public data class Failed(public val text: String, public val release: Release?) : UpdateState
    public data class NeedsPermission(public val release: Release) : UpdateState
}
