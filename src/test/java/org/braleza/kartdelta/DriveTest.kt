/*
 * Drives the whole app under Robolectric, one command line at a time through AppRun's Device, to
 * check recording, replay, resuming, the volume keys and voice callouts. Each test opens an AppRun
 * and sends it commands, then checks two things: the screen, by its texts, and the session state
 * held in SessionHub and the Store. The replay tests write the bundled track and a generated fix
 * log into the cache and pass their paths as intent extras. The app then drives itself from that
 * log while `wait` moves the phone's clock. SessionHub.active is app-wide, so every test that
 * starts a session ends it, by a hold or by the endSession intent, before the run closes.
 */
package org.braleza.kartdelta

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.kartLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 2-6: record a session, replay, resume, volume keys, voice callouts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same Application that AppRun and the app use, so files written into its cacheDir can be
     * read by the app.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The bundled track and a replay of [laps] laps, as files for the replay extras. */
    private fun replayFiles(laps: Int): String {
        // Copies the bundled track asset into a plain file, because the replay extras name file
        // paths, not assets.
        val track = File(app.cacheDir, "track.json").apply { writeText(app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText()) }
        // One fix per line in the toLogLine format, the same format the app's fix logs use;
        // kartLog builds [laps] laps of fixes.
        val log = File(app.cacheDir, "replay.csv").apply { writeText(kartLog(app, laps).joinToString("\n") { it.toLogLine() }) }
        // Returns a command line, not the files: the MAIN action with trackFile and replay string
        // extras. Callers may append more key=value pairs, such as countdown=15, which Device
        // turns into an Int extra.
        return "intent MAIN trackFile=${track.path} replay=${log.path}"
    }

    @Test
    fun recordsASessionFromTheStartScreenAndEndsInItsReview() {
        AppRun(compose).use { run ->
            run.device.run("allow")
            run.device.run("tap Start a session")
            run.device.run("wait 1000")
            compose.onNodeWithText("Wet track").assertExists() // the stand-in's weather
            run.device.run("tap 15 min")
            run.device.run("tap In a pocket")
            // Replaces the text of the first editable field (index 0); the assertion below finds
            // it as the kart number.
            run.device.run("type 0=42")
            run.device.run("tap Start")
            // A session must be active as soon as Start is tapped; the !! fails the test
            // otherwise.
            val meta = SessionHub.active.value!!.meta
            assertEquals(15, meta.countdownMinutes)
            assertEquals("42", meta.kartNumber)
            assertTrue(meta.pocket)
            // A standing fix (0 m/s, accuracy 3 m) at the phone's current time, so the screen
            // shows the ready state and no running lap.
            run.device.run("fix -22.9 -43.2 0 3")
            compose.onNodeWithText("PRACTICE").assertExists()
            compose.onNodeWithText("Ready. Timing starts when you pull away.").assertExists()
            // Presses the button for 3000 ms of touch time. Ending the session clears
            // SessionHub.active and gives the stored session an end time.
            run.device.run("hold Hold to end 3000")
            assertEquals(null, SessionHub.active.value)
            assertNotNull(run.store.session(meta.id)!!.endedAtMs)
            compose.onNodeWithText("Hold to end").assertDoesNotExist()
            run.device.run("wait 1000")
            compose.onNodeWithText("Delete session").assertExists() // its Review
        }
    }

    @Test
    fun replaysADriveAndEndsIt() {
        AppRun(compose).use { run ->
            run.device.run(replayFiles(3) + " countdown=15")
            val id = SessionHub.active.value!!.meta.id
            // The time left counts down only once a stint runs.
            compose.onNodeWithText("Time left").assertDoesNotExist()
            run.device.run("wait 60000")
            compose.onNodeWithText("Time left").assertExists()
            // 240 s of phone time in all is enough for the replay to finish laps, since the stored
            // session must have a best lap once it ends.
            run.device.run("wait 180000")
            // endSession=true reaches the app as a Boolean extra and ends the session without a
            // touch.
            run.device.run("intent MAIN endSession=true")
            assertEquals(null, SessionHub.active.value)
            assertNotNull(run.store.session(id)!!.bestLapMs)
            run.device.run("wait 1000")
            compose.onNodeWithText("Compare laps").assertExists() // its Review
        }
    }

    @Test
    fun resumesASessionStillMarkedActive() {
        // Creates a session in the store before the app starts and never clears it as active, so
        // the launch must pick it up again.
        val store = Store(app).apply { installBuiltInTracks(app.assets) }
        val meta = store.newSession(store.track("kno-itupetro-2026-11"), ReferenceMode.SESSION_BEST, null, 0)
        // Granted up front because no "allow" command runs before the resume.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AppRun(compose).use { run ->
            assertEquals(meta.id, SessionHub.active.value?.meta?.id)
            compose.onNodeWithText("Hold to end").assertExists()
            run.device.run("hold Hold to end 3000")
        }
    }

    @Test
    fun volumeKeysFlagTheLapAndChangeTheMode() {
        AppRun(compose).use { run ->
            run.store.volumeButtons = true
            run.store.volumeUp = "flag"
            run.device.run("allow")
            run.device.run("tap Start a session")
            run.device.run("tap Start")
            val id = SessionHub.active.value!!.meta.id
            // Sends a down and an up event of KEYCODE_VOLUME_UP to the activity.
            run.device.run("key up")
            compose.onNodeWithText("LAP FLAGGED").assertExists()
            assertEquals(1, run.store.lapFlags(id).size)
            // Volume down keeps whatever the store holds for it; the assertions show it switches
            // the lap mode to qualifying.
            run.device.run("key down")
            compose.onNodeWithText("QUALY LAPS").assertExists()
            assertEquals(LapMode.QUALY, run.store.modeMarks(id).last().mode)
            // With the buttons off, volume up no longer flags, so the flag count stays at one.
            run.store.volumeButtons = false
            run.device.run("key up")
            assertEquals(1, run.store.lapFlags(id).size)
            run.device.run("hold Hold to end 3000")
        }
    }

    @Test
    fun voiceCallsOutALapOnlyWhenOn() {
        AppRun(compose).use { run ->
            run.store.voiceCallouts = true
            run.device.run(replayFiles(1))
            // The engine made for this session; Device.speech reports it ready and records what it
            // says.
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            run.device.run("wait 100000")
            run.device.run("intent MAIN endSession=true")
            // The start and in pieces of the replay are no laps: only lap 1 is spoken.
            assertEquals(listOf("Lap 1. 49 point 1. Best lap."), shadowOf(tts).spokenTextList)
            // With callouts off, a second replay creates no new TextToSpeech: the last instance is
            // still the first one.
            run.store.voiceCallouts = false
            run.device.run(replayFiles(1))
            run.device.run("intent MAIN endSession=true")
            assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance())
        }
    }
}
