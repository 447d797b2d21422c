/*
 * Contract shared by live and replayed fix streams: start feeds onFix until stop is called.
 */
package org.braleza.kartdelta.gps

import org.braleza.kartdelta.core.RawFix

interface GpsSource {
    fun start(onFix: (RawFix) -> Unit)
    fun stop()
}
