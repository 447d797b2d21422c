package org.braleza.kartdelta.core

import kotlin.math.sqrt

/** Sample standard deviation of [values]; 0 for fewer than two values. */
fun jitter(values: Collection<Long>): Double {
    if (values.size < 2) return 0.0
    // Summing in Double avoids Long overflow; dividing by n-1 gives the sample deviation.
    val mean = values.fold(0.0) { acc, v -> acc + v } / values.size
    return sqrt(values.fold(0.0) { acc, v -> acc + (v - mean) * (v - mean) } / (values.size - 1))
}
