package org.braleza.kartdelta.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** A point or direction in local meters: x east, y north. */
data class Vec2(val x: Double, val y: Double) {
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(k: Double) = Vec2(x * k, y * k)
    fun dot(o: Vec2) = x * o.x + y * o.y
    /** z of the 3D cross product: positive when [o] turns left of this. */
    fun cross(o: Vec2) = x * o.y - y * o.x
    val length: Double get() = hypot(x, y)
}

/** Unit vector of a compass heading (0 = north, 90 = east). */
fun headingVector(deg: Double): Vec2 = Vec2(sin(deg * PI / 180.0), cos(deg * PI / 180.0))

/** Compass heading of [v] in [0, 360): the inverse of [headingVector]. */
fun headingOf(v: Vec2): Double = (atan2(v.x, v.y) * 180.0 / PI + 360.0) % 360.0
