/*
 * Checks the core rules by building recordings with Drive round the Fixtures ring and reading the
 * laps, suspect flags and stints that analyzeSession finds in them. It also checks that TrackCodec
 * refuses bad tracks with the message the user sees.
 */
package org.braleza.kartdelta.core

import org.braleza.kartdelta.core.Fixtures.LAP_M
import org.braleza.kartdelta.core.Fixtures.track
import org.braleza.kartdelta.core.LapKind.FLYING
import org.braleza.kartdelta.core.LapKind.IN
import org.braleza.kartdelta.core.LapKind.START
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The timing and codec rules the jobs rest on. */
class CoreRulesTest {
    @Test fun lineCountsOnlyInItsDirection() {
        // Starting 21 m past the line, the recording reverses to 10 m beyond two laps back, so it
        // crosses start/finish three times against the direction the line counts.
        val backwards = Drive(21.0).park(2.0).to(-2 * LAP_M - 10, -20.0).fixes
        assertTrue(analyzeSession(track, backwards).laps.isEmpty())
        val flipped = track.copy(startFinish = track.startFinish.flipped(), splits = track.splits.map { it.flipped() })
        val laps = analyzeSession(flipped, backwards).laps
        assertEquals(listOf(START, FLYING, FLYING), laps.map { it.kind })
        // The split is half a lap on, so at 20 m/s it comes 314.16 / 20 ≈ 15.7 s into the first
        // flying lap, allowed 20 ms either way.
        assertEquals(LAP_M / 2 / 20 * 1000, laps[1].splitsMs[0]!!.toDouble(), 20.0)
    }

    @Test fun suspectLapsStayOutOfBest() {
        val rec = Drive().park(2.0).to(LAP_M, 20.0)
            .to(2 * LAP_M - 15, 25.0).to(2 * LAP_M + 15, 25.0, accuracyM = 20.0) // faster, but timed on a poor fix
            .to(3 * LAP_M, 20.0) // starts on that poor crossing
            .to(4 * LAP_M, 10.0).to(4 * LAP_M + 10, 20.0) // twice as slow as the best
            .fixes
        val a = analyzeSession(track, rec)
        // Only the first flying lap, driven at 20 m/s on good fixes, stays clean, so it is the
        // best lap even though lap 2 was quicker.
        assertEquals(listOf(false, false, true, true, true), a.laps.map { it.suspect })
        assertEquals(1, a.overall!!.bestLap!!.number)
    }

    @Test fun longStopStartsNewStint() {
        val rec = Drive().park(2.0).to(LAP_M / 2, 20.0).park(5.0) // short stop: same stint
            .to(1.25 * LAP_M, 20.0).park(25.0) // long stop: the stint ends
            .to(2 * LAP_M + 10, 20.0).fixes
        val a = analyzeSession(track, rec)
        assertEquals(listOf(1 to START, 1 to FLYING, 1 to IN, 2 to START), a.laps.map { it.stint to it.kind })
        // The short stop leaves lap 1 a flying lap but still marks it. The in lap ends in its
        // stop, and the new stint's start lap has no stop.
        assertEquals(listOf(false, true, true, false), a.laps.map { it.hadStop })
        assertEquals(listOf(1, 2), a.stints.map { it.stint })
        val inLap = a.laps[2] // its trace ends where the stop began
        // Every trace point at or past timeMs carries exactly timeMs, so the trace is cut where
        // the stop begins instead of running on through the parked fixes.
        assertEquals(listOf(inLap.timeMs), inLap.trace.map { it.tMs }.filter { it >= inLap.timeMs }.distinct())
    }

    @Test fun invalidTracksAreRefused() {
        fun refused(message: String, block: () -> Unit) =
            assertEquals(message, assertThrows(InvalidTrackException::class.java) { block() }.message)
        refused("This is not a Kart Delta track file.") { TrackCodec.decode("{\"id\":\"ring\"}") }
        refused("This QR code is not a Kart Delta track.") { TrackCodec.decodeQr("https://example.com") }
        refused("This track needs a newer version of the app.") { TrackCodec.decode(TrackCodec.encode(track.copy(formatVersion = 2))) }
        refused("The track id is invalid.") { TrackCodec.decodeQr(TrackCodec.encodeQr(track.copy(id = "../ring"))) }
        refused("A timing line is too far from the track.") {
            // The point 46.0, 9.0 lies a whole degree of latitude, over 100 km, north of a ring
            // centred on 45.0, 9.0.
            TrackCodec.validate(track.copy(splits = listOf(TimingLine(GeoPoint(46.0, 9.0), 0.0))))
        }
    }
}
