package org.braleza.kartdelta.core

/** Cuts of a lap along the [reference] line: [count] cuts ending at [ends] meters, taking [referenceMs] each on it. */
interface LapCuts {
    val reference: ReferenceLap
    val count: Int
    val ends: DoubleArray
    val referenceMs: LongArray
}
