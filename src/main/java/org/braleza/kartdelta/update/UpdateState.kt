/*
 * Closed set of update-flow states; Available and NeedsPermission always carry a Release, while
 * Failed may carry none.
 */
package org.braleza.kartdelta.update

sealed interface UpdateState {
    data object None : UpdateState
    data class Working(val text: String) : UpdateState
    data class Available(val release: Release) : UpdateState
    data class Failed(val text: String, val release: Release?) : UpdateState
    data class NeedsPermission(val release: Release) : UpdateState
}
