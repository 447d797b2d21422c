/*
 * Adapts a GpsMonitor into a plain function that hands each raw fix to add.
 */
package org.braleza.kartdelta.ui

import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.gps.GpsMonitor

internal class GpsMonitorAdder(
    private val monitor: GpsMonitor,
) : (RawFix) -> Unit {
    override fun invoke(fix: RawFix) {
        monitor.add(fix)
    }
}
