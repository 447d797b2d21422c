/*
 * Fix quality levels that GpsMonitor picks from fix age, median accuracy and update rate.
 */
package org.braleza.kartdelta.gps

enum class GpsState { SEARCHING, WEAK, READY }
