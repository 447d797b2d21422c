package org.braleza.kartdelta.core

/**
 * A timing line projected into a [LocalProjection]: its forward direction
 * and its two end points.
 */
class PlacedLine(line: TimingLine, projection: LocalProjection) {
    val forward: Vec2 = headingVector(line.headingDeg)
    private val center = projection.toLocal(line.center)
    /**
     * This is perpendicular to forward and half the line width long, so a and b are widthM apart
     * with center between them.
     */
    private val across = Vec2(forward.y, -forward.x) * (line.widthM / 2)
    val a: Vec2 = center - across
    val b: Vec2 = center + across
}
