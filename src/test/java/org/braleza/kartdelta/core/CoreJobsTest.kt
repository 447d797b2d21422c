/*
 * Unit tests of the core logic, fed with synthetic drives built by chaining park and to on Drive
 * over the Fixtures track. Each test sends its fixes down the same path the app uses: FixClock
 * into SessionEngine, a fix-log line round trip into analyzeSession, or the codecs' encode and
 * decode. Expected times come from speed arithmetic: d metres at v m/s take d / v × 1000 ms, with
 * tolerances for sampling. No Android runtime is involved.
 */
package org.braleza.kartdelta.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.braleza.kartdelta.core.Fixtures.LAP_M
import org.braleza.kartdelta.core.Fixtures.track
import org.braleza.kartdelta.core.LapKind.FLYING
import org.braleza.kartdelta.core.LapKind.START
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test per job core carries, fed as the app feeds it. */
class CoreJobsTest {
    /**
     * Centred on the start/finish line; the same projection converts a lap to a SharedLap and
     * back.
     */
    private val projection = LocalProjection(track.startFinish.center)

    @Test fun driveGivesLapsAndLiveDelta() {
        // Parks for 2 s, laps once at 20 m/s, then covers another three quarters of a lap at 18
        // m/s.
        val drive = Drive().park(2.0).to(LAP_M, 20.0).to(1.75 * LAP_M, 18.0)
        val engine = SessionEngine(track)
        val clock = FixClock()
        var fed = 0
        // Sends only fixes not yet fed, because the drive is extended later and the engine must
        // not see a fix twice.
        fun feed() {
            // Raw fixes that FixClock turns into null are skipped.
            drive.fixes.drop(fed).forEach { raw -> clock.toFix(raw)?.let { engine.onFix(it) } }
            fed = drive.fixes.size
        }

        feed() // three quarters into lap 2, at 18 m/s against the reference lap 1 at 20
        val live = engine.snapshot(drive.fixes.last().elapsedNanos)
        assertEquals(2, live.lapNumber)
        assertEquals(DeltaQuality.GOOD, live.delta!!.quality)
        // With a hypothetical 1000 m lap, 750 m × (1/18 − 1/20) s/m ≈ 4.17 s, so the delta is
        // about 4167 ms behind.
        assertEquals(0.75 * LAP_M * (1 / 18.0 - 1 / 20.0) * 1000, live.delta!!.deltaMs.toDouble(), 300.0)

        // Going 10 m past the second lap's end makes the line crossing that closes lap 2.
        drive.to(2 * LAP_M + 10, 18.0)
        feed()
        val laps = engine.laps.laps
        // The lap that starts from the park is START; only laps begun at the line are FLYING.
        assertEquals(listOf(START, FLYING, FLYING), laps.map { it.kind })
        assertEquals(LAP_M / 20 * 1000, laps[1].timeMs.toDouble(), 20.0)
        // The first split is expected halfway round, so it takes half of the lap time.
        assertEquals(LAP_M / 2 / 20 * 1000, laps[1].splitsMs[0]!!.toDouble(), 20.0)
        assertEquals(LAP_M / 18 * 1000, laps[2].timeMs.toDouble(), 30.0)
        // The best lap is the 20 m/s lap, not the 18 m/s one.
        assertEquals(laps[1].timeMs, engine.snapshot(drive.fixes.last().elapsedNanos).bestLapMs)
    }

    @Test fun analyzeRecordedSession() {
        val rec = Drive().park(2.0).to(LAP_M / 2, 22.0).to(LAP_M, 19.0)
            .to(1.5 * LAP_M, 19.0).to(2 * LAP_M + 10, 21.0).fixes
        // stored as the fix log stores them
        val a = analyzeSession(track, rec.map { RawFix.fromLogLine(it.toLogLine())!! })
        assertEquals(listOf(START, FLYING, FLYING), a.laps.map { it.kind })
        val half = LAP_M / 2 * 1000
        assertEquals(1, a.overall!!.bestLap!!.number)
        assertEquals(half / 22 + half / 19, a.overall!!.bestLap!!.timeMs.toDouble(), 30.0)
        // Lap 1 runs 22 then 19 m/s and lap 2 runs 19 then 21 m/s, so the best lap is lap 1, and
        // the theoretical best joins lap 1's first half with lap 2's second half.
        assertEquals(half / 22 + half / 21, a.overall!!.theoreticalBestMs!!.toDouble(), 30.0)
        assertEquals(listOf(1), a.stints.map { it.stint })
        assertEquals(a.overall!!.bestLap, a.stints[0].bestLap)
    }

    @Test fun trackThroughJsonAndQr() {
        assertEquals(track, TrackCodec.decode(TrackCodec.encode(track)))
        val qr = TrackCodec.encodeQr(track)
        assertTrue(qr.startsWith("KD1:"))
        // The QR form keeps everything except the outline.
        assertEquals(track.copy(outline = emptyList()), TrackCodec.decodeQr(qr))
    }

    @Test fun lapThroughSharedLap() {
        // a fix 1 mm past the line: the lap's trace opens with two samples at 0 ms
        val lap = analyzeSession(track, Drive(-19.999).park(2.0).to(LAP_M + 10, 20.0).fixes).laps[1]
        val shared = SharedLap.from(lap, track, "Ana", projection, Fixtures.EPOCH_MS)
        val back = SharedLap.decode(SharedLap.encode(shared))
        assertEquals(shared, back)
        val ref = back.toReference(projection)!!
        assertEquals(lap.timeMs, ref.lapMs)
        assertEquals(lap.splitsMs, ref.splitsMs)
        // The reference's length is measured from the projected trace, so it is only expected
        // within 5 m of LAP_M.
        assertEquals(LAP_M, ref.lengthM, 5.0)
    }

    @Test fun backupPlan() {
        val paths = listOf(
            Backup.MANIFEST, "tracks/ring.json", "laps/ring/best.json", "zones/ring.json",
            "sessions/s1/meta.json", "sessions/s1/fixes.csv", "sessions/s1/motion-2.csv.gz",
            "sessions/s2/fixes.csv", // no meta.json: a partial session
            "sessions/old/meta.json", // already on this phone
            "../etc/passwd", "sessions/s1/../../x", "sessions/s1/evil.sh",
        )
        // Only the session "old" already exists, so its meta.json is counted as already here
        // rather than ignored.
        val plan = Backup.plan(paths, Backup.Existing(setOf("old"), emptySet(), emptySet(), emptySet()))
        assertEquals(
            listOf("laps/ring/best.json", "sessions/s1/fixes.csv", "sessions/s1/meta.json",
                "sessions/s1/motion-2.csv.gz", "tracks/ring.json", "zones/ring.json"),
            plan.write,
        )
        // Ignored: the s2 fixes without a meta.json, the two paths with "..", and the unknown .sh
        // file. The manifest is neither written nor counted.
        assertEquals(4, plan.ignored)
        assertEquals("Restored 1 session, 1 track and 1 saved lap. 1 session was already here.", Backup.summary(plan))
        val manifest = BackupManifest(createdAtMs = Fixtures.EPOCH_MS, from = "phone", sessions = 1, tracks = 1, laps = 1)
        assertEquals(manifest, BackupManifest.decode(manifest.encode()))
    }

    @Test fun uploadDocumentIsJsonWithNumbers() {
        val fixes = Drive().park(2.0).to(2 * LAP_M + 10, 20.0).fixes
        // Session id, driver, kart, start time, end time, track and fixes make up the upload.
        val doc = buildSessionUpload(UploadSource("s1", "Ana", "7", Fixtures.EPOCH_MS, fixes.last().utcMs, track, fixes))
        val root = Json.parseToJsonElement(doc).jsonObject
        assertEquals("kart-delta-session-1", root["format"]!!.jsonPrimitive.content)
        val centre = root["track"]!!.jsonObject["startFinish"]!!.jsonObject["center"]!!.jsonObject
        assertEquals(track.startFinish.center.lon, centre["lon"]!!.jsonPrimitive.double, 1e-7)
        val lap = root["laps"]!!.jsonArray[1].jsonObject
        assertEquals(20.0, lap["topSpeedMps"]!!.jsonPrimitive.double, 0.01)
        // Each lap point lists latitude second, and lap 1 starts at the start/finish centre.
        assertEquals(track.startFinish.center.lat, lap["points"]!!.jsonArray[0].jsonArray[1].jsonPrimitive.double, 1e-5)
        val fix = root["fixes"]!!.jsonArray[0].jsonArray
        // Fix rows carry latitude at index 1, the same as lap points.
        assertEquals(fixes[0].lat, fix[1].jsonPrimitive.double, 1e-7)
        assertEquals(3.0, fix[4].jsonPrimitive.double, 0.0)
    }
}
