package org.braleza.kartdelta.core

/**
 * One IMU sample. Gyroscope and orientation quaternion fields may be null.
 * Persisted as one CSV line ending in '#'.
 */
data class MotionSample(
    val tNanos: Long,
    val ax: Double, val ay: Double, val az: Double,
    val gx: Double?, val gy: Double?, val gz: Double?,
    val qx: Double?, val qy: Double?, val qz: Double?, val qw: Double?,
    val vibration: Double
) {
    fun toLogLine(): String = buildString {
        append(tNanos)
        for (x in listOf(ax, ay, az)) append(',').append(fixed(x, 3))
        for (x in listOf(gx, gy, gz)) append(',').append(x?.let { fixed(it, 4) } ?: "")
        for (x in listOf(qx, qy, qz, qw)) append(',').append(x?.let { fixed(it, 4) } ?: "")
        append(',').append(fixed(vibration, 3))
        append(",#")
    }

    companion object {
        const val HEADER = "t_ns,ax,ay,az,gx,gy,gz,qx,qy,qz,qw,vib,#"

        /** Parse one CSV line; returns null for any corrupt/partial line. */
        fun fromLogLine(line: String): MotionSample? {
            // A valid line ends in ",#", so splitting yields the timestamp, 11 values and the "#"
            // marker: 13 fields.
            val f = line.split(',')
            // Exactly 13 fields with the '#' marker last; anything else is garbage.
            if (f.size != 13 || f[12] != "#") return null
            return try {
                // An empty field means a missing value; non-numeric text throws
                // NumberFormatException, which the catch below turns into null.
                fun num(s: String): Double? = s.takeIf { it.isNotEmpty() }?.toDouble()
                val core = (1..11).map { num(f[it]) }
                // Only indices 3..9 (gx..qw) may be empty; accelerometer and vibration are
                // required, and NaN or infinite values reject the line.
                core.forEachIndexed { i, v -> if (v == null && i !in 3..9) return null else if (v != null && !v.isFinite()) return null }
                MotionSample(
                    f[0].toLong(),
                    core[0]!!, core[1]!!, core[2]!!,
                    core[3], core[4], core[5],
                    core[6], core[7], core[8], core[9],
                    core[10]!!
                )
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
