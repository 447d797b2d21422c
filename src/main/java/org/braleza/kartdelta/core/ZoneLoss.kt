/*
 * Holds one zone's target and typical times and derives their difference.
 */
package org.braleza.kartdelta.core

data class ZoneLoss(val zone: Int, val targetMs: Long, val typicalMs: Long) {
    /**
     * Positive when typical exceeds target, e.g. 5200 − 5000 = 200.
     */
    val lossMs: Long get() = typicalMs - targetMs
}
