/*
 * Checks the Review screen, its exports and sharing, the share-card extras and the session
 * analysis. recordSession writes a finished session straight into the Store, shaped like one the
 * app recorded. sharedFile recovers the file from the chooser intent the app started, and waitFor
 * polls the Compose tree while network and loading threads work. Each export is checked against
 * the store's own data: the lap CSV against analyzeSession, the GPX point count against the fixes,
 * and the raw and motion logs line by line. The last test shifts fix times by known pauses, so the
 * theoretical best and the consistency can be worked out by hand.
 */
package org.braleza.kartdelta

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.braleza.kartdelta.core.MotionSample
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.core.analyzeSession
import org.braleza.kartdelta.ui.Sharing
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.kartLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A finished session of [laps] laps round the bundled KNO track, recorded the way the app records one. */
fun recordSession(run: AppRun, laps: Int = 4, flagAtMs: Long? = null,
                  track: Track? = run.store.track("kno-itupetro-2026-11"), runs: Int = 1): SessionMeta {
    // newSession marks the session active. clearActiveSession below undoes that, so the app opens
    // on its start screen instead of resuming.
    val meta = run.store.newSession(track, ReferenceMode.SESSION_BEST, null, 0)
    val one = kartLog(run.app, laps)
    // The span of one run's log plus 1000 ms. For example, a log spanning 200,000 ms gives
    // 201,000, so run r is shifted by r × 201,000 ms and each run starts 1 s after the one before
    // ends.
    val span = one.last().utcMs - one.first().utcMs + 1000 // each run after the stop that ends the one before
    // Both clocks shift together: elapsedNanos by span × 1,000,000 and utcMs by span, so the two
    // stay in step in every run.
    val fixes = (0 until runs).flatMap { r -> one.map { it.copy(elapsedNanos = it.elapsedNanos + r * span * 1_000_000, utcMs = it.utcMs + r * span) } }
    run.store.fixLog(meta.id).writeText(fixes.joinToString("\n") { it.toLogLine() })
    // The flag sits on the elapsed-nanos clock at 1 s plus flagAtMs. For example, 100,000 ms gives
    // 101,000,000,000 ns.
    flagAtMs?.let { run.store.addLapFlag(meta.id, 1_000_000_000L + it * 1_000_000) }
    run.store.clearActiveSession()
    // The end is set 400 s after the start and saved, so the session counts as finished; the saved
    // copy is returned.
    return meta.copy(endedAtMs = meta.startedAtMs + 400_000).also(run.store::saveSession)
}

/** Waits (in real time: loading and network run off the main thread) until the screen shows [text]. */
fun ComposeTestRule.waitFor(text: String) {
    // waitUntil throws after 20 s of real time. runCatching swallows that, so the caller's next
    // assertion is what reports the missing text.
    runCatching { waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
}

/** The file the app last handed to the share sheet (a chooser over ACTION_SEND through the FileProvider). */
fun sharedFile(run: AppRun): File {
    // nextStartedActivity pops one started activity per call, so every start queued before the
    // chooser is used up on the way.
    var chooser = shadowOf(run.app).nextStartedActivity
    while (chooser.action != Intent.ACTION_CHOOSER) chooser = shadowOf(run.app).nextStartedActivity
    // Unwraps the ACTION_SEND inside the chooser, then the content URI in its EXTRA_STREAM.
    val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
    // The URI must come from the app's FileProvider, whose authority is the package name plus
    // ".files".
    assertEquals("${run.app.packageName}.files", uri.authority)
    // Maps the URI back to a file by its last path segment, under the cache's share folder.
    return File(run.app.cacheDir, "share/" + uri.lastPathSegment)
}

/**
 * Decodes the whole file as a Bitmap; callers read its width or pixels.
 */
private fun png(file: File) = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

/** Reviewing a session, its exports and sharing, and the share cards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reviewShowsLapsZonesComparisonKeepsTheKartAndDeletes() {
        AppRun(compose).use { run ->
            val meta = recordSession(run, flagAtMs = 100_000, runs = 2)
            run.device.run("tap Sessions")
            run.device.run("tap KNO Itupetro")
            compose.waitFor("Where the time went")
            // The flag marks lap 2 of run 1, so that lap's label carries the flag sign.
            compose.onNodeWithText("2 ⚑").assertExists()
            compose.onNodeWithText("Where the time went").assertExists()
            compose.onNodeWithText("against lap", substring = true).assertExists()
            run.device.run("tap Run 2") // the flag was in run 1
            compose.onNodeWithText("2 ⚑").assertDoesNotExist()
            compose.onNodeWithText("Lap 4 against lap 1").assertExists()
            run.device.run("tap Add kart")
            // The first editable field in the kart dialog takes the number.
            run.device.run("type 0=12")
            run.device.run("tap Save")
            assertEquals("12", run.store.session(meta.id)!!.kartNumber)
            compose.onNodeWithText("Kart 12").assertExists()
            run.device.run("tap Delete session")
            run.device.run("tap Confirm: delete this session")
            compose.onNodeWithText("No sessions yet.").assertExists()
            assertEquals(null, run.store.session(meta.id))
        }
    }

    @Test
    fun exportsSendBestLapShareCardAndMakePublic() {
        AppRun(compose).use { run ->
            val meta = recordSession(run)
            run.store.driverName = "Ana"
            // Two motion log lines, the second with empty fields. They are written gzipped where
            // the app keeps the session's motion log.
            val motion = listOf("1000000,0.100,0.200,9.810,0.0100,0.0200,0.0300,,,,,0.050,#", "1200000,0.300,-0.100,9.790,,,,,,,,0.020,#")
            GZIPOutputStream(run.store.newMotionLog(meta.id).outputStream()).bufferedWriter().use { it.write(motion.joinToString("\n")) }
            run.device.run("tap Sessions")
            run.device.run("tap KNO Itupetro")
            compose.waitFor("Export laps")
            run.device.run("tap Export laps (CSV)")
            val csv = sharedFile(run).readLines()
            assertEquals("run,lap,kind,time_s,s1,s2,top_kmh,counts_for_best,weak_gps", csv[0])
            val laps = analyzeSession(run.store.trackFor(meta)!!, run.store.fixes(meta.id)).laps
            // Each lap's kind, and its time in seconds to three decimals with a dot: 49,123 ms
            // gives "49.123". Locale.US keeps the dot on every machine.
            assertEquals(laps.map { "${it.kind.name.lowercase()},${"%.3f".format(Locale.US, it.timeMs / 1000.0)}" },
                csv.drop(1).map { it.split(",").let { c -> "${c[2]},${c[3]}" } })
            run.device.run("tap Export GPX")
            // Splitting on "<trkpt " gives one more piece than there are points, so the count must
            // equal the stored fixes.
            assertEquals(run.store.fixes(meta.id).size, sharedFile(run).readText().split("<trkpt ").size - 1)
            run.device.run("tap Send raw GPS")
            assertEquals(run.store.fixLog(meta.id).readLines(), sharedFile(run).readLines())
            run.device.run("tap Send motion data")
            val sent = GZIPInputStream(sharedFile(run).inputStream()).bufferedReader().readLines()
            // Expected lines are parsed and written again, so the export must match the app's own
            // line format. The first sent line, a header, is dropped.
            assertEquals(motion.map { MotionSample.fromLogLine(it)!!.toLogLine() }, sent.drop(1))
            run.device.run("tap Send best lap")
            val lap = sharedFile(run)
            assertTrue(Sharing.import(run.app, run.store, Uri.fromFile(lap)), run.store.savedLaps("kno-itupetro-2026-11").isNotEmpty())
            run.device.run("tap Share card")
            compose.onNodeWithText("Pro cards have no yellow band.").assertExists()
            run.device.run("tap Share")
            assertTrue(sharedFile(run).name.endsWith(".png"))
            run.device.run("tap Close")
            run.device.run("tap Make public")
            run.device.run("tap Publish")
            // Publishing reaches the server off the main thread; waitFor polls until the board's
            // answer shows.
            compose.waitFor("On the board")
            compose.onNodeWithText("On the board: P1 of 1 at KNO Itupetro.").assertExists()
            run.device.run("back")
            run.device.run("tap Tracks")
            run.device.run("tap Leaderboard")
            compose.waitFor("Ana (you)")
            compose.onNodeWithText("Ana (you)").assertExists()
        }
    }

    @Test
    fun cardExtrasDrawTheSessionAndRaceCards() {
        AppRun(compose).use { run ->
            val track = File(run.app.cacheDir, "kno.json").apply { writeText(run.app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText()) }
            val log = File(run.app.cacheDir, "kno-log.csv").apply { writeText(kartLog(run.app, 3).joinToString("\n") { it.toLogLine() }) }
            // Names the track and a three-lap log as files. The app draws its demo cards from them
            // into the cache's share folder.
            run.device.run("intent MAIN cardTrack=${track.path} cardLog=${log.path}")
            compose.onNodeWithText("Cards drawn in cache/share.").assertExists()
            val dir = File(run.app.cacheDir, "share")
            for (name in listOf("demo-session-free", "demo-session-pro", "demo-race-won", "demo-qualy")) {
                // Each card is drawn 1080 px wide.
                assertTrue(name, png(File(dir, "$name.png")).width == 1080)
            }
            // Every driver's line on the race chart: the leader's along P1, the last one's along P6, between laps 1 and 2.
            val race = png(File(dir, "demo-race.png"))
            for (y in listOf(600, 1010)) assertTrue("line at y $y", race.getPixel(175, y) != Color.BLACK)
        }
    }

    @Test
    fun theoreticalBestAddsTheBestSectorsAndConsistencyIsTheSpreadOfTheLaps() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val track = TrackCodec.decode(app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText())
        val fixes = kartLog(app, 4)
        // The flying laps of the unchanged log serve as the base.
        val base = analyzeSession(track, fixes).laps.filter { it.kind == LapKind.FLYING }
        // Each lap loses time in one sector, halfway through it: 400 ms in S1, 600 in S2, 800 in S1, 300 in S2.
        val pauses = base.zip(listOf(0 to 400L, 1 to 600L, 0 to 800L, 1 to 300L)) { lap, (sector, ms) ->
            lap.startNanos + (lap.sectorsMs.take(sector).sumOf { it!! } + lap.sectorsMs[sector]!! / 2) * 1_000_000 to ms
        }
        // Every fix at or after a pause is shifted by the sum of the pauses before it. Each lap
        // therefore grows only by its own pause, while the laps after it keep their length.
        val slowed = fixes.map { f ->
            val late = pauses.filter { it.first <= f.elapsedNanos }.sumOf { it.second }
            f.copy(elapsedNanos = f.elapsedNanos + late * 1_000_000, utcMs = f.utcMs + late)
        }
        val summary = analyzeSession(track, slowed).overall!!
        val lap = base[0].timeMs
        // Each slowed flying lap is compared with the first base lap; the differences are exactly
        // the pauses.
        assertEquals(listOf(400L, 600L, 800L, 300L), summary.laps.filter { it.kind == LapKind.FLYING }.map { it.timeMs - lap })
        // The best lap is the one slowed least, by 300 ms.
        assertEquals(lap + 300, summary.bestLap!!.timeMs)
        // The best S1 comes from a lap paused in S2, and the best S2 from a lap paused in S1.
        // Neither sector is slowed, so the sum equals the base lap within 2 ms.
        assertEquals(lap.toDouble(), summary.theoreticalBestMs!!.toDouble(), 2.0)
        // Worked: the mean is 525, the squared deviations add up to 147,500, divided by 3 that is
        // 49,166.7, and its square root is about 221.7.
        assertEquals(221.0, summary.consistencyMs!!.toDouble(), 2.0) // sample deviation of 400, 600, 800, 300
    }
}
