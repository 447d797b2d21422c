/*
 * Pairs a SharedLap with its file name as one value.
 */
package org.braleza.kartdelta.session

import org.braleza.kartdelta.core.SharedLap

data class SavedLap(val fileName: String, val lap: SharedLap)
